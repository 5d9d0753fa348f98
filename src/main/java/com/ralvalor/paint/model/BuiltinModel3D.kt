/*
 * Lists built-in 3D models, each with a lookup id and a display name string.
 */
package com.ralvalor.paint.model

enum class BuiltinModel3D(val id: String, val displayNameRes: String) {
    ANIME_BOY("boy", "人体标准素模 (男)"),
    ANIME_GIRL("girl", "人体标准素模 (女)"),
    CAT("cat", "3D 猫猫"),
    BODY_MANNEQUIN("body", "全身人偶 (站姿)"),
    BODY_SIT("body_sit", "全身人偶 (坐姿)"),
    HEAD_MANNEQUIN("head", "Asaro 头部切面素模"),
    CUBE("cube", "透视方块"),
    SPHERE("sphere", "球体"),
    CYLINDER("cylinder", "圆柱体");

    companion object {
        /**
         * Ids are matched ignoring case, so "Body_Sit" finds BODY_SIT, and an unknown id returns
         * null.
         */
        fun fromId(id: String): BuiltinModel3D? = entries.find { it.id.equals(id, ignoreCase = true) }
    }
}
