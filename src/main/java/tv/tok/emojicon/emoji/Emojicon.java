package tv.tok.emojicon.emoji;

/**
 * One emoji of the picker, held as its text.
 */
public class Emojicon {

    /**
     * The emoji the picker offers: faces, hands, hearts and a few objects.
     */
    public static final Emojicon[] ALL = fromCodePoints(
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B,
            0x1F60D, 0x1F618, 0x1F61C, 0x1F60E, 0x1F60F, 0x1F612, 0x1F614, 0x1F622, 0x1F62D, 0x1F621,
            0x1F631, 0x1F633, 0x1F634, 0x1F637, 0x1F914, 0x1F644, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64C,
            0x1F64F, 0x1F44B, 0x1F4AA, 0x270C, 0x2764, 0x1F494, 0x1F525, 0x2B50, 0x1F389, 0x26BD,
            0x1F3C6, 0x1F4F7, 0x1F3B5, 0x1F37A, 0x2615, 0x1F382);

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }

    private static Emojicon[] fromCodePoints(int... codePoints) {
        Emojicon[] emojicons = new Emojicon[codePoints.length];
        for (int i = 0; i < codePoints.length; i++) {
            emojicons[i] = new Emojicon(new String(Character.toChars(codePoints[i])));
        }
        return emojicons;
    }
}
