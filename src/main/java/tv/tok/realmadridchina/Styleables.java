package tv.tok.realmadridchina;

/**
 * The attribute arrays that the custom views of ui.sharedviews read by position. Each points at
 * the R.styleable array declared in res/values/app_attrs.xml, whose attributes are in index order.
 */
public final class Styleables {

    public static final class Styleable {
        /** 0 image, 1 horizontal anchor, 2 vertical anchor. */
        public static final int[] BackgroundImageLayout = R.styleable.BackgroundImageLayout;
        /** 0 font asset path, 1 underline, 2 all caps. */
        public static final int[] TextView = R.styleable.TextView;
        /** 0 tint colour, 1 pressed alpha. */
        public static final int[] ImageView = R.styleable.ImageView;
        /** 0..7: label and icon of sections 0 to 3. */
        public static final int[] NavigationBar = R.styleable.NavigationBar;
    }
}
