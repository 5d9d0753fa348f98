/*
 * Enumerates the recognisable shape kinds, each carrying a Chinese display title.
 */
package com.ralvalor.paint.model

/** 绘制中识别的形状类型。 */
enum class QuickShapeType(val title: String) {
    NONE("无"), LINE("直线"), ARC("圆弧"), CIRCLE("正圆"), ELLIPSE("椭圆"),
    RECTANGLE("矩形"), TRIANGLE("三角形"),
    CONTOUR("轮廓"), QUADRILATERAL("四边形"), CURVE("曲线")
}
