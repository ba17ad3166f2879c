/*
 * Builds an in-memory exam paper from a protobuf resource: the StudyRes base fills the shared
 * resource fields, then the paper's chapters are converted one by one. Each chapter turns its
 * protobuf questions into Question objects through Question.create and adds up their grades into
 * totalGrade. Question subclasses copy their type-specific answer data from the choice, fill or
 * essay part of the protobuf when one is given. With no protobuf, every field keeps its default.
 */
package com.mivibex.taijijiaoxue.data

import com.mivibex.zixibox.protobuf.ProtoData

class Paper(proto: ProtoData.Resource? = null) : StudyRes(proto) {
    var chapterList: ArrayList<Chapter> = ArrayList(10)  // 试卷的章节列表

    init {
        proto?.paper?.apply {
            // Runs after the StudyRes constructor has set the shared fields, and appends one
            // Chapter per protobuf chapter in the protobuf's order.
            chapterList?.forEach { this@Paper.chapterList.add(Chapter(it)) }
        }
    }

    open class Question(proto: ProtoData.Question? = null) {
        var id: Long = proto?.id ?: 0               // 当前题目的唯一ID
        var index = proto?.index ?: 0               // 当前题目的序号
        var grade = proto?.grade ?: 0               // 当前题目的分数
        var type = proto?.type ?: 0                 // 当前题目的类型，1: 选择题
        var content = proto?.content ?: ""          // 当前题目的文本

        companion object {
            /**
             * Only type 1 yields a ChoiceQuestion with options and an answer; every other type
             * becomes a base Question.
             */
            fun create(proto: ProtoData.Question) = if (proto.type == 1) ChoiceQuestion(proto) else Question(proto)
        }
    }

    class ChoiceQuestion(proto: ProtoData.Question? = null) : Question(proto) {
        var options: ArrayList<String> = ArrayList(4)  // 当前选择题的选项文本列表
        var rightAnswer = 0                            // 当前选择题的正确答案（选项位置）

        init {
            if (proto != null) {
                rightAnswer = proto.choice.rightAnswer
                options = ArrayList(proto.choice.choicesList)
            }
        }
    }

    class FillQuestion(proto: ProtoData.Question? = null) : Question(proto) {
        var rightAnswer: ArrayList<String> = ArrayList(10)  // 当前填空题的正确答案
        var fillBlanks: ArrayList<ProtoData.FillBlank> = ArrayList(4)

        init {
            if (proto != null) {
                rightAnswer = ArrayList(proto.fill.rightAnswerList)
                fillBlanks = ArrayList(proto.fill.blanksList)
            }
        }
    }

    class EssayQuestion(proto: ProtoData.Question? = null) : Question(proto) {
        var rightAnswer: String = ""
        init {
            rightAnswer = proto?.essay?.rightAnswer ?: ""
        }
    }

    class Chapter(proto: ProtoData.Chapter? = null) {
        var id: Long = proto?.id ?: 0                            // 当前章节的唯一ID
        var index = proto?.index ?: 0                            // 当前章节在试卷中的序号
        var title = proto?.title ?: ""                          // 当前章节的标题
        var isFree = proto?.isFree ?: false                           // 是否为免费章节
        var questionList = ArrayList<Question>(50)  // 当前章节的测试的题目列表
        var lastGrade = 0.0                        // 上次的考试成绩
        var totalGrade = 0.0                       // 本章节满分（各题分数之和）

        init {
            proto?.questions?.questionList?.forEach {
                // Each entry is built by its type, so a choice question keeps its options.
                val question = Question.create(it)
                questionList.add(question)
                // For example, questions graded 2, 3 and 5 give a chapter totalGrade of 10.0,
                // because each grade is added as that question is converted.
                totalGrade += it.grade
            }
        }
    }

}
