/*
 * Hides photos and videos by moving them into vault directories on external storage, under names
 * that encode their original paths. Restoring decodes the name and moves the file back. The
 * encoded name is a dot-prefixed Base64 string of the gzipped storage-relative path, so the vault
 * file itself carries all that a restore needs. MediaStore is kept in step: rows are deleted by
 * DATA path after a move in and inserted after a move back. Vault directories carry a .nomedia
 * marker, and every listing and count skips names ending in .nomedia. refreshVaultEntries
 * registers vault folders found on disk with VaultRepository.
 */
package app.lock.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.entity.MediaItem;
import com.brivanix.applock.entity.VaultEntity;
import com.litesuits.common.assist.Check;
import com.litesuits.common.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class VaultMediaFiles {

    /**
     * Roots scanned by refreshVaultEntries, where each subdirectory is a vault; both are fixed
     * when the class loads.
     */
    public static final String photoDirPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + AppLockerApplication.PACKAGE_NAME + "/photo";
    public static final String videoDirPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + AppLockerApplication.PACKAGE_NAME + "/video";

    /**
     * Returns <root>/<package>/photo/.nomedia (or video/.nomedia) after creating it and a .nomedia
     * file inside it. Creation errors are only printed, so the directory may still be missing on
     * return.
     */
    public static File getMediaDir(Context context, boolean isImage) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        File rootDir = Environment.getExternalStorageDirectory();
        String pkgName = context.getPackageName();

        File vaultDir = null;
        if (isImage) {
            vaultDir = new File(rootDir, pkgName + "/photo/.nomedia");
        } else {
            vaultDir = new File(rootDir, pkgName + "/video/.nomedia");
        }

        vaultDir.mkdirs();
        File vaultNoMediaFile = new File(vaultDir, ".nomedia");
        try {
            vaultNoMediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return vaultDir;
    }

    // Gzips the path relative to external storage and turns it into a hidden, Base64-based file name
    public static String encodeFileName(String origin) {
        // Example: with external storage at /storage/emulated/0, /storage/emulated/0/DCIM/a.jpg
        // becomes /DCIM/a.jpg before compression. Every occurrence of the root string is removed,
        // not only a leading one.
        String path = origin.replace(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "");
        String name = null;
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            GZIPOutputStream gao = new GZIPOutputStream(bao);
            gao.write(path.getBytes());
            // The stream must be closed before bao is read, since closing flushes the remaining
            // deflate data and writes the gzip trailer.
            gao.close();
            byte[] compressedBytes = bao.toByteArray();
            name = Base64.encodeToString(compressedBytes, Base64.NO_WRAP);
            // Base64 output can contain '/', which a file name cannot hold, so it is swapped for
            // '%'; decodeFileName reverses this. On IOException the method returns null.
            name = name.replaceAll("/", "%");
            name = "." + name;
            gao.close();
            bao.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return name;
    }

    // Reverses encodeFileName and returns the absolute original path
    public static String decodeFileName(String name) {
        String originPath = null;
        try {
            // Drops the leading dot and restores '/' before Base64 decoding. Invalid Base64 throws
            // IllegalArgumentException and a non-gzip payload throws IOException; both leave the
            // result null.
            String encodedName = name.substring(1);
            encodedName = encodedName.replaceAll("%", "/");
            byte[] encodedBytes = Base64.decode(encodedName, Base64.NO_WRAP);
            ByteArrayInputStream bin = new ByteArrayInputStream(encodedBytes);
            InputStream in = new GZIPInputStream(bin);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            int count = 0;
            byte[] data = new byte[256];
            // GZIPInputStream gives no length up front, so the output is drained in 256-byte
            // chunks until read returns -1.
            while ((count = in.read(data)) != -1) {
                bao.write(data, 0, count);
            }
            in.close();
            byte[] decodedBytes = bao.toByteArray();
            // Bytes are turned back into text with the platform default charset, the same one
            // getBytes used when encoding.
            String srcString = new String(decodedBytes);
            File sdDir = Environment.getExternalStorageDirectory();
            // File(parent, child) appends the stored path to the storage root even though it
            // begins with '/', so /DCIM/a.jpg yields /storage/emulated/0/DCIM/a.jpg.
            File srcFile = new File(sdDir, srcString);
            originPath = srcFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return originPath;
    }

    public static List<MediaItem> listPhotos(Context context) {
        File vaultDir = getMediaDir(context, true);
        return listMediaFiles(vaultDir);
    }

    /**
     * Builds one MediaItem per vault file, pairing its on-disk name and path with the original
     * name, path and parent decoded from the name. The items are then sorted by MediaItem's
     * natural order. A missing directory gives an empty list.
     */
    public static List<MediaItem> listMediaFiles(File vaultDir) {
        List<MediaItem> mediaItems = null;
        if (vaultDir.exists() && vaultDir.isDirectory()) {
            File[] files = vaultDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Also hides the .nomedia marker so it never appears as a media item.
                    return !filename.endsWith(".nomedia");
                }
            });
            mediaItems = new ArrayList<MediaItem>();
            for (File f : files) {
                MediaItem item = new MediaItem();
                item.setName(f.getName());
                item.setPath(f.getAbsolutePath());
                // A name that does not decode yields null, which makes new File(null) throw. A
                // path with no parent makes getParentFile() null. Both land in the catch, which
                // fills in placeholder names and null paths so the item is still listed.
                String originPath = decodeFileName(f.getName());
                try {
                    File originFile = new File(originPath);
                    item.setRealName(originFile.getName());
                    item.setRealPath(originPath);
                    item.setRealParentName(originFile.getParentFile().getName());
                    item.setRealParentPath(originFile.getParent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    item.setRealName("unknow");
                    item.setRealPath(null);
                    item.setRealParentName("unknow");
                    item.setRealParentPath(null);
                }
                mediaItems.add(item);
            }

            // A failing sort is swallowed, so the list is returned in whatever order it is left.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            try {
                Collections.sort(mediaItems);
            }catch (Exception e){

            }

            if (mediaItems == null) {
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
        return mediaItems;
    }

    /**
     * ensureVaultDir creates a missing vault first, so a fresh vault lists as empty rather than
     * failing.
     */
    public static List<MediaItem> listVaultMedia(VaultEntity entity) {
        List<MediaItem> mediaItems = null;
        if (VaultMediaFiles.ensureVaultDir(entity)) {
            File vaultDir = new File(entity.getPath());
            mediaItems = listMediaFiles(vaultDir);
        }
        if (mediaItems == null) {
            return Collections.emptyList();
        }
        return mediaItems;
    }

    /**
     * Same listing as listMediaFiles but for the default video directory, adding each clip's
     * duration, which is read by preparing a MediaPlayer on the file.
     */
    public static List<MediaItem> listVideos(Context context) {
        File vaultDir = getMediaDir(context, false);
        List<MediaItem> videoItems = null;
        if (vaultDir.exists() && vaultDir.isDirectory()) {
            File[] files = vaultDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !filename.endsWith(".nomedia");
                }
            });
            videoItems = new ArrayList<MediaItem>();

            for (File f : files) {
                // A new player is made for each file and released after the probe whether or not
                // prepare succeeded; an IOException leaves the item's duration unset.
                MediaPlayer player = new MediaPlayer();
                MediaItem item = new MediaItem();
                item.setName(f.getName());
                item.setPath(f.getAbsolutePath());
                String originPath = decodeFileName(f.getName());
                try {
                    player.setDataSource(f.getAbsolutePath());
                    player.prepare();
                    item.setDuration(player.getDuration());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                player.release();
                try {
                    File originFile = new File(originPath);
                    item.setRealName(originFile.getName());
                    item.setRealPath(originPath);
                    item.setRealParentName(originFile.getParentFile().getName());
                    item.setRealParentPath(originFile.getParent());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    item.setRealName("unknow");
                    item.setRealPath(null);
                    item.setRealParentName("unknow");
                    item.setRealParentPath(null);
                }

                videoItems.add(item);
            }

            Collections.sort(videoItems);

            if (videoItems == null) {
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }

        return videoItems;
    }

    /**
     * Deletes only regular files and returns the input list unchanged, whatever each delete did.
     */
    public static List<MediaItem> deleteMediaItems(List<MediaItem> items) {
        for (MediaItem item : items) {
            File f = new File(item.getPath());
            if (f.isFile()){
                f.delete();
            }
        }
        return items;
    }

    /**
     * Moves the file in under its encoded name, then removes its MediaStore image row by DATA
     * path. Returns the item if the source is gone, even when the resolver delete throws;
     * otherwise returns null.
     */
    public static MediaItem moveImageToVault(Context context, MediaItem imageItem, VaultEntity entity) {
        // The vault must exist before the move. The encoded name is derived from the source path
        // so a restore can find the way back.
        if (VaultMediaFiles.ensureVaultDir(entity)) {
            String name = VaultMediaFiles.encodeFileName(imageItem.getPath());
            File vaultImageFile = new File(entity.getPath(), name);
            File curentImageFile = new File(imageItem.getPath());
            // A source that is already missing returns null without touching the vault.
            if (curentImageFile.exists()) {
                try {
                    FileUtils.moveFile(curentImageFile, vaultImageFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Success is judged by the source being gone, not by the move's exception, so a
                // move that threw after removing the source still counts.
                if (!curentImageFile.exists()) {
                    String where = MediaStore.Images.Media.DATA + "=?";
                    // Matching is by the old path, so only a row whose DATA equals it exactly is
                    // removed.
                    String[] selectionArgs = new String[]{imageItem.getPath()};
                    ContentResolver resolver = context.getContentResolver();
                    try {
                        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
                    } catch (Exception exception) {
                    }
                    return imageItem;
                }
            }
        }
        return null;
    }

    /**
     * Video counterpart of moveImageToVault. It moves the file under its encoded name and deletes
     * the MediaStore video row matching the old path. It returns the item when the source no
     * longer exists, else null.
     */
    public static MediaItem moveVideoToVault(Context context, MediaItem videoItem, VaultEntity entity) {
        if (VaultMediaFiles.ensureVaultDir(entity)) {
            String name = VaultMediaFiles.encodeFileName(videoItem.getPath());
            File vaultVideoFile = new File(entity.getPath(), name);
            File currentVideoFile = new File(videoItem.getPath());
            if (currentVideoFile.exists()) {
                try {
                    FileUtils.moveFile(currentVideoFile, vaultVideoFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!currentVideoFile.exists()) {
                    String where = MediaStore.Video.Media.DATA + "=?";
                    String[] selectionArgs = new String[]{videoItem.getPath()};
                    ContentResolver resolver = context.getContentResolver();
                    try {
                        resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
                    } catch (Exception exception) {
                    }
                    return videoItem;
                }
            }
        }
        return null;
    }

    /**
     * Moves each vault file back to its decoded path and re-registers it in MediaStore. Names that
     * do not decode, and files whose move throws, are skipped.
     */
    public static List<MediaItem> restoreImages(Context context, List<MediaItem> imageItems) {
        List<MediaItem> restoredItems = new ArrayList<MediaItem>();
        for (MediaItem item : imageItems) {
            File vaultImage = new File(item.getPath());
            if (vaultImage.exists() && vaultImage.isFile()) {
                String name = vaultImage.getName();
                String originFilePath = VaultMediaFiles.decodeFileName(name);
                if (!TextUtils.isEmpty(originFilePath)) {
                    File restoredFile = new File(originFilePath);
                    try {
                        FileUtils.moveFile(vaultImage, restoredFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }

                    ContentResolver resolver = context.getContentResolver();
                    // Registering the restored file in MediaStore undoes the row deletion done
                    // when it was hidden.
                    VaultMediaFiles.insertImageToMediaStore(resolver, restoredFile);
                    // The added item still holds its old vault path, which no longer exists after
                    // the move.
                    restoredItems.add(item);
                }
            }
        }
        return restoredItems;
    }

    /**
     * Restores a single vault image by its path, with the same decode, move and MediaStore insert
     * as restoreImages. It returns early if the move throws, and does nothing if the file is
     * missing or its name does not decode.
     */
    public static void restoreImageFile(Context context, String vaultItem) {
        File vaultImage = new File(vaultItem);
        if (vaultImage.exists() && vaultImage.isFile()) {
            String name = vaultImage.getName();
            String originFilePath = VaultMediaFiles.decodeFileName(name);
            if (!TextUtils.isEmpty(originFilePath)) {
                File restoredFile = new File(originFilePath);
                try {
                    FileUtils.moveFile(vaultImage, restoredFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                ContentResolver resolver = context.getContentResolver();
                VaultMediaFiles.insertImageToMediaStore(resolver, restoredFile);
            }
        }
    }

    /**
     * Like restoreImages, but carries each item's stored duration into the new MediaStore video
     * row. Items are kept in the result only when their move did not throw.
     */
    public static List<MediaItem> restoreVideos(Context context, List<MediaItem> videoItems) {
        List<MediaItem> restoredItems = new ArrayList<MediaItem>();
        for (MediaItem item : videoItems) {
            File vaultVideo = new File(item.getPath());
            // Duration is read before the move, from the item as the listing filled it in.
            long duration = item.getDuration();
            if (vaultVideo.exists() && vaultVideo.isFile()) {
                String name = vaultVideo.getName();
                String originFilePath = VaultMediaFiles.decodeFileName(name);
                if (!TextUtils.isEmpty(originFilePath)) {
                    File restoredFile = new File(originFilePath);
                    try {
                        FileUtils.moveFile(vaultVideo, restoredFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }

                    ContentResolver resolver = context.getContentResolver();
                    VaultMediaFiles.insertVideoToMediaStore(resolver, restoredFile, duration);
                    restoredItems.add(item);
                }
            }
        }
        return restoredItems;
    }

    /**
     * Single-file video restore; with no MediaItem at hand, the MediaStore row gets a duration of
     * 0.
     */
    public static void restoreVideoFile(Context context, String vaultItem) {
        File vaultVideo = new File(vaultItem);
        if (vaultVideo.exists() && vaultVideo.isFile()) {
            String name = vaultVideo.getName();
            String originFilePath = VaultMediaFiles.decodeFileName(name);
            if (!TextUtils.isEmpty(originFilePath)) {
                File restoredFile = new File(originFilePath);
                try {
                    FileUtils.moveFile(vaultVideo, restoredFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                ContentResolver resolver = context.getContentResolver();
                VaultMediaFiles.insertVideoToMediaStore(resolver, restoredFile, 0);
            }
        }
    }

    /**
     * Inserts a MediaStore image row for the file and returns its Uri, or null when the name has
     * no dot or the insert throws. Example: IMG_1.JPG gives title IMG_1 and MIME type image/jpeg.
     * DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds.
     */
    public static Uri insertImageToMediaStore(ContentResolver cr, File imageFile) {
        ContentValues values = new ContentValues();
        Uri uri = null;
        String name = imageFile.getName();

        int period = name.lastIndexOf(".");
        if (period > -1) {
            // Text after the last dot, lower-cased, becomes the MIME subtype; jpg is mapped to the
            // registered jpeg subtype.
            String ext = name.substring(period + 1).toLowerCase();
            if (ext.equals("jpg")) {
                ext = "jpeg";
            }
            String title = name.substring(0, period);
            String mimeType = "image/" + ext;
            values.put(MediaStore.Images.ImageColumns.TITLE, title);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, title);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.DATA, imageFile.toString());
            try {
                uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Inserts a MediaStore video row with the given duration and returns its Uri, or null when the
     * name has no dot or the insert throws. Example: clip.MKV gives title clip and MIME type
     * video/mkv, with the extension used as the subtype as is.
     */
    public static Uri insertVideoToMediaStore(ContentResolver cr, File videoFile, long duration) {
        ContentValues values = new ContentValues();
        Uri uri = null;
        String name = videoFile.getName();

        int period = name.lastIndexOf(".");
        if (period > -1) {
            String ext = name.substring(period + 1).toLowerCase();
            if (ext.equals("mp4")) {
                ext = "mp4";
            }
            String title = name.substring(0, period);
            String mimeType = "video/" + ext;
            values.put(MediaStore.Images.ImageColumns.TITLE, title);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, title);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.DATA, videoFile.toString());
            values.put(MediaStore.Video.Media.DURATION, duration);
            try {
                uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uri;
    }


    /**
     * Scans the photo root as type 0 and the video root as type 1. Each subdirectory not yet known
     * to VaultRepository is registered as a new vault named after the folder, with its current
     * file count. Names ending in .nomedia or default are skipped, and so are plain files.
     */
    public static void refreshVaultEntries(Context context) {
        String[] typeArray = new String[]{"photo", "video"};
        for (int i = 0; i < typeArray.length; i++) {
            File vaultMediaPath = null;
            if (i == 0) {
                vaultMediaPath = new File(VaultMediaFiles.photoDirPath);
            } else {
                vaultMediaPath = new File(VaultMediaFiles.videoDirPath);
            }
            File[] vaultDirs = vaultMediaPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !Check.isEmpty(filename) && (!filename.endsWith(".nomedia")) && !filename.endsWith("default");
                }
            });
            // A root that cannot be listed is skipped; the other root is still scanned.
            if (vaultDirs == null) {
                continue;
            }
            for (File f : vaultDirs) {
                if (f.isDirectory()) {
                    // Matching is by absolute path, so a folder already registered is never added
                    // twice on repeated scans.
                    if (!VaultRepository.hasVaultPath(context, f.getAbsolutePath())) {
                        VaultEntity entity = new VaultEntity();
                        entity.setPath(f.getAbsolutePath());
                        entity.setType(i);
                        entity.setName(f.getName());
                        entity.setCount(countVaultFiles(entity));
                        VaultRepository.addVaultEntity(context, entity);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the directory already exists. Otherwise it deletes any plain file at that
     * path, creates the directories and a .nomedia marker, and returns true.
     */
    public static boolean ensureVaultDir(VaultEntity entity) {
        String vaultPath = entity.getPath();
        File vaultDir = new File(vaultPath);
        if (vaultDir == null) {
            return false;
        } else if (vaultDir.isDirectory() && vaultDir.exists()) {
            return true;
        } else {
            if (vaultDir.exists() && !vaultDir.isDirectory()) {
                FileUtils.deleteQuietly(vaultDir);
            }
            vaultDir.mkdirs();
            File vaultNoMediaFile = new File(vaultDir, ".nomedia");
            try {
                vaultNoMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Removes the vault directory and all its contents; returns false only when the delete throws
     * IOException.
     */
    public static boolean deleteVault(VaultEntity entity) {
        File vaultDir = new File(entity.getPath());
        try {
            FileUtils.deleteDirectory(vaultDir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Counts every entry except names ending in .nomedia, subdirectories included. A missing
     * directory, or one that cannot be listed, counts as 0.
     */
    public static int countVaultFiles(VaultEntity entity) {
        int count = 0;
        File vaultDir = new File(entity.getPath());
        if (vaultDir != null && vaultDir.exists() && vaultDir.isDirectory()) {
            String[] list = vaultDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !filename.endsWith(".nomedia");
                }
            });
            if (list != null) {
                count = list.length;
            }
        }
        return count;
    }

    /**
     * Returns the absolute path of the most recently modified entry other than the marker. Returns
     * null when the directory is missing or holds nothing else.
     */
    public static String getNewestMediaPath(VaultEntity entity) {
        String mediaFilePath = null;
        File vaultDir = new File(entity.getPath());
        if (vaultDir != null && vaultDir.exists() && vaultDir.isDirectory()) {
            File[] list = vaultDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !filename.endsWith(".nomedia");
                }
            });
            List<File> fileList = new ArrayList(Arrays.asList(list));
            Collections.sort(fileList, new NewestFirstComparator());
            if (!Check.isEmpty(fileList)) {
                mediaFilePath = fileList.get(0).getAbsolutePath();
            }
        }
        return mediaFilePath;
    }

    /**
     * Orders files newest first: with lhs modified at 100 and rhs at 200 it returns 1, placing lhs
     * after rhs; equal times compare as 0.
     */
    static class NewestFirstComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            return (lhs.lastModified() < rhs.lastModified() ? 1 : (lhs.lastModified() == rhs
                    .lastModified() ? 0 : -1));
        }
    }
}
