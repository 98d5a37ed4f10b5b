package com.norlavex.manager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.norlavex.manager.components.AGMSystem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a game image with text on it (message 2005), e.g. a share picture with the player's name.
 */
public class AGMDrawUtil {
    /** operationType: the format written, 1 JPEG, otherwise PNG. */
    public static final int OPERATION_JPEG = 1;
    /** intentionType: what follows the write, 1 the system share, otherwise nothing. */
    public static final int INTENTION_SHARE = 1;

    /**
     * Draws the JSON's text on the source image, its baseline's left end at (xOffset, yOffset), and
     * writes the result to the destination. Paths are under the res root.
     * @param jsonString {"text":"…","size":24,"color":"#ffffff"}; size and colour may be left out
     * @throws JSONException when the JSON has no text
     */
    public static void doImage(Context context, int operationType, String srcPath, String dstPath, int xOffset,
            int yOffset, int intentionType, String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        String text = json.getString("text");
        String dstFullPath = AGMFileUtil.getResRootPath(dstPath);

        Bitmap src = BitmapFactory.decodeFile(AGMFileUtil.getResRootPath(srcPath));
        if (src == null) {
            AGMDebugUtil.logErrorPrint("doImage():cannot read " + srcPath);
            return;
        }
        Bitmap image = src.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize((float) json.optDouble("size", 24));
        paint.setColor(Color.parseColor(json.optString("color", "#ffffff")));
        new Canvas(image).drawText(text, xOffset, yOffset, paint);

        try {
            FileOutputStream fos = new FileOutputStream(dstFullPath);
            image.compress(operationType == OPERATION_JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                    100, fos);
            fos.close();
        } catch (IOException e) {
            AGMDebugUtil.logErrorPrint("doImage():cannot write " + dstPath);
            e.printStackTrace();
            return;
        }
        if (intentionType == INTENTION_SHARE) {
            AGMSystem.share(AGMSystem.SHARE_TYPE_IMAGE, "", "", text, dstFullPath);
        }
    }
}
