package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Replacement for the picker library: hands picking to Android's own picker (ACTION_GET_CONTENT)
 * and reads the picked Uris back from its result.
 */
public final class Matisse {

    private final Activity mActivity;

    private Matisse(Activity activity) {
        mActivity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(mActivity, mimeTypes);
    }

    /**
     * The picked Uris: each item of a multiple pick, else the one data Uri.
     */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    public static final class SelectionCreator {
        private final Activity mActivity;
        private final Set<MimeType> mMimeTypes;
        private int mMaxSelectable = 1;

        SelectionCreator(Activity activity, Set<MimeType> mimeTypes) {
            mActivity = activity;
            mMimeTypes = mimeTypes;
        }

        /** Android's picker offers only the chosen types anyway. */
        public SelectionCreator showSingleMediaType(boolean single) {
            return this;
        }

        /** Android's picker has its own preview. */
        public SelectionCreator showPreview(boolean show) {
            return this;
        }

        public SelectionCreator maxSelectable(int maxSelectable) {
            mMaxSelectable = maxSelectable;
            return this;
        }

        /** Android's picker loads its own thumbnails. */
        public SelectionCreator imageEngine(GlideEngine engine) {
            return this;
        }

        /** Android's picker keeps its own theme. */
        public SelectionCreator theme(int themeId) {
            return this;
        }

        public void forResult(int requestCode) {
            String[] types = new String[mMimeTypes.size()];
            int i = 0;
            for (MimeType mimeType : mMimeTypes) {
                types[i++] = mimeType.mMimeType;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(types.length == 1 ? types[0] : "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMaxSelectable > 1);
            mActivity.startActivityForResult(intent, requestCode);
        }
    }
}
