package com.landatro.mobilemrb;

/** The attribute sets of the custom views (declared in res/values/attrs.xml, indices in declaration order). */
public final class StyleResources {

    public static final class Styleables {
        /** 0 text, 1 textColor, 2 textSize, 3 fillColor, 4 shape, 5 background. */
        public static final int[] ColorLumpView = R.styleable.ColorLumpView;
        /** 0 text, 1 textSize, 2 textColor, 3 bgColor, 4 drawable, 5 displayMode. */
        public static final int[] HexagonWithRadiusView = R.styleable.HexagonWithRadiusView;
    }
}
