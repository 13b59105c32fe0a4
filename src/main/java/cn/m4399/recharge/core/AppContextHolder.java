/*
 * Keeps the SDK's process-wide state in one static instance. init stores the application context
 * and sets up the shared image loader and display options, and the static getters read them back.
 * init must run first: until then getAppContext and getDisplayOptions return null, and LocalStore
 * and RecordManager open their preferences through that context.
 */
package cn.m4399.recharge.core;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * What the SDK keeps from its init: the app context, the image loader, and the phone the player
 * typed last.
 */
public final class AppContextHolder {

    private static final AppContextHolder INSTANCE = new AppContextHolder();

    private Context context;
    private String phone;
    private DisplayImageOptions displayOptions;

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        // Keeps the application context, so holding it does not keep the calling Activity alive.
        INSTANCE.context = context.getApplicationContext();
        // The image loader is a process-wide singleton, so only the first init configures it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(INSTANCE.context));
        }
        // Rebuilt on each init; images shown with these options are cached in memory.
        INSTANCE.displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
    }

    public static Context getAppContext() {
        return INSTANCE.context;
    }

    public static String getPhone() {
        return INSTANCE.phone;
    }

    /**
     * An instance setter beside the static getPhone; both act on the one instance. This holds the
     * phone in memory only, apart from LocalStore's stored phone.
     */
    public void setPhoneNumber(String phone) {
        this.phone = phone;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static DisplayImageOptions getDisplayOptions() {
        return INSTANCE.displayOptions;
    }
}
