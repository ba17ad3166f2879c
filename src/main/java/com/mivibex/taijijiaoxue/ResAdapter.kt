/*
 * Binds StudyRes items to rows of a layout the caller chooses. Title, description, author and the
 * author's organization are filled as text, and the icon is loaded with Glide. The layout must
 * contain all five view ids, and DraggableModule adds the adapter library's drag support.
 */
package com.mivibex.taijijiaoxue

import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mivibex.taijijiaoxue.data.StudyRes

class ResAdapter(
    @LayoutRes layoutId: Int,
    resList: MutableList<StudyRes>?
) : BaseQuickAdapter<StudyRes, BaseViewHolder>(layoutId, resList), DraggableModule {

    override fun convert(helper: BaseViewHolder, item: StudyRes) {
        helper.apply {
            setText(R.id.text_title, item.title)
                .setText(R.id.text_content, item.description)
                .setText(R.id.text_author, item.author.toString())
                .setText(R.id.text_org, item.author.organization.toString())
        }

        // Shows the placeholder until loading starts and a thumbnail at a tenth of full size
        // before the full image.
        Glide.with(context)
            .load(item.icon)
            .placeholder(R.drawable.loading_placeholder)
            .thumbnail(0.1f)
            .into(helper.getView<ImageView>(R.id.image_icon))
    }
}
