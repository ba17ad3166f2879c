/*
 * Holds a purchasable study resource read from a protobuf, with defaults when none is given, and
 * exposes it to the payment screen through the Goods properties. Purchase state comes from
 * Data.paidRes: isPaid and validTime both look for a paid resource with this uniqueId. The
 * companion's create picks the subclass from the protobuf type.
 */
package com.mivibex.taijijiaoxue.data

import com.mivibex.taijijiaoxue.PaymentActivity
import com.mivibex.taijijiaoxue.R
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoTime
import com.mivibex.zixibox.protobuf.ProtoData
import java.util.Date

open class StudyRes(proto: ProtoData.Resource? = null) : PaymentActivity.Goods, Cloneable {
    var id: Long = proto?.id ?: 0          // 当前学习资源的ID
    var uniqueId: Long = proto?.uniqueId ?: 0  // 用于判断是否已购买的唯一ID
    var title: String = proto?.title ?: ""         // 当前学习资源的显示标题
    var icon = proto?.icon ?: ""          // 当前学习资源的头图
    var description = proto?.description ?: ""    // 当前学习资源的详细介绍
    var author = User(proto?.author)    // 当前学习资源的发布用户
    var lastModify = Date(proto?.lastModify ?: 0) // 当前学习资源最后一次被更新的时间
    var minApkVersion = proto?.minApkVersion ?: 0       // 当前的学习资源要求最低的App版本
    var price= proto?.price ?: 99F    // 当前学习资源的零售价格
    var discount = proto?.discount ?: 1F   // 当前学习资源的购买折扣
    var duration = proto?.duration ?: DoTime.MS_OF_DAY     // 当前学习资源购买后的有效期，时间段，单位是毫秒
    var validTime: Long = proto?.validTime ?: 0  // 当前学习资源的本用户的购买有效时间（查同uniqueId以前的资源）
        get() {
            // Scans the paid resources in order and stops on reaching this object itself. The
            // first earlier entry with the same uniqueId overwrites the stored validTime, so later
            // reads keep that value even if the list changes.
            for (it in Data.paidRes) {
                if (it === this) break
                if (it.uniqueId == uniqueId) {
                    field = it.validTime
                    break
                }
            }
            return field
        }

    override val payTitle get() = "${if (this is VideoAlbum) DoApp.context.getString(R.string.album) else ""}-$title"
    /**
     * Shows the validity period as duration divided by the milliseconds in one day.
     */
    override val payDetail get() = String.format(DoApp.context.getString(R.string.valid_days), duration / DoTime.MS_OF_DAY)
    override val payPrice get() = price
    override val payDiscount get() = discount
    override val payItemType get() = PaymentActivity.Goods.Type.StudyRes

    val isPaid: Boolean get() {   // 判断本资源是否已经购买了（已购资源中有相同的uniqueId）
        // True as soon as any paid resource shares this uniqueId, including this object itself; an
        // empty paid list gives false.
        for (it in Data.paidRes) {
            if (it.uniqueId == uniqueId) return true
        }
        return false
    }

    companion object {
        fun create(proto: ProtoData.Resource): StudyRes =
            when (proto.type) {
                // Type 1 becomes a VideoAlbum and type 4 a Paper; every other type stays a plain
                // StudyRes.
                1 -> VideoAlbum(proto)
                4 -> Paper(proto)
                else -> StudyRes(proto)
            }
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

}
