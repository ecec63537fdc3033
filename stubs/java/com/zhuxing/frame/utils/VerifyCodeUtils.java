/*
 * Stand-in replacement for the zhuxing frame library's VerifyCodeUtils (not served by any
 * registry), written from this app's calls: draws a random picture code (captcha) and keeps it.
 */
package com.zhuxing.frame.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.security.SecureRandom;
import java.util.Random;

public class VerifyCodeUtils {

    /** Letters and digits, without the look-alikes 0/O, 1/I/l. */
    private static final char[] CHARS = "23456789abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int CODE_LENGTH = 4;
    private static final int WIDTH = 200;
    private static final int HEIGHT = 80;
    private static final int LINES = 4;

    private static VerifyCodeUtils instance;

    private final Random random = new SecureRandom();
    private String code = "";

    private VerifyCodeUtils() {
    }

    public static synchronized VerifyCodeUtils getInstance() {
        if (instance == null) {
            instance = new VerifyCodeUtils();
        }
        return instance;
    }

    /** Draws a new random code with noise lines and remembers it for {@link #getCode()}. */
    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(HEIGHT * 0.6f);
        int step = WIDTH / (CODE_LENGTH + 1);
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setColor(randomDarkColor());
            paint.setFakeBoldText(random.nextBoolean());
            paint.setTextSkewX((random.nextInt(11) - 5) / 10f);
            float x = step / 2f + i * step + random.nextInt(step / 3 + 1);
            float y = HEIGHT * 0.65f + random.nextInt(HEIGHT / 5);
            canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
        }
        paint.setStrokeWidth(2f);
        for (int i = 0; i < LINES; i++) {
            paint.setColor(randomDarkColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /** The code drawn by the last {@link #createBitmap()}; "" before the first one. */
    public String getCode() {
        return code;
    }

    private int randomDarkColor() {
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
