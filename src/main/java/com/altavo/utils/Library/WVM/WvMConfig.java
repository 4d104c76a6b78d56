/*
 * Decides whether the host app may use this library by comparing its package name with a fixed
 * allowlist. create builds the shared instance, and the constructor runs the check once. isPassed
 * and isReject then only read the stored result. getIntance returns null until create has been
 * called.
 */
package com.altavo.utils.Library.WVM;

import android.content.Context;

public class WvMConfig
{
    public static String ERROR_MESSAGE = " [reject] unknown package !!! ";

    private static WvMConfig instance = null;
    private Context mContext = null;
    private boolean mIsAllowDevice = false;

    public static void create(Context context)
    {
        if (instance != null)
        {
            // Any previous instance is reset to rejected before being replaced, so callers still
            // holding it see a reject.
            instance.clear();
        }

        instance = new WvMConfig(context);
    }

    public static WvMConfig getIntance()
    {
        return instance;
    }

    public WvMConfig(Context context)
    {
        mIsAllowDevice = false;
        mContext = context;

        // The loop stops at the first matching key. The flag is set only here, so the result stays
        // fixed for the instance's lifetime.
        for (allowDevice key : allowDevice.values())
        {
            if (parseRegistryKey(key.name()))
            {
                mIsAllowDevice = true;
                break;
            }
        }
    }

    /**
     * Only the flag is dropped. The context is kept, and nothing sets the flag back to true.
     */
    public void clear()
    {
        mIsAllowDevice = false;
    }

    public boolean isPassed()
    {
        return mIsAllowDevice;
    }

    public boolean isReject()
    {
        return !mIsAllowDevice;
    }

    // Turns an enum key back into a package name ('_' -> '.') and checks it against this app's package.
    private boolean parseRegistryKey(String name)
    {
        // Every '_' becomes '.', so com_altavo_testbed_mms is compared as
        // com.altavo.testbed.mms.
        String pkgName = name.toString().replace("_", ".");
        // This is an exact, case-sensitive match. A null context passed to the constructor throws
        // NullPointerException here.
        return mContext.getPackageName().equals(pkgName);
    }

    // Allowed package names, with '.' written as '_'.
    private enum allowDevice
    {
        com_altavo_testbed_mms,
        co_kr_hanstory_smssender,
        com_cowithone_app_pipe,
        com_cowithone_app_heavy_equipment,
        kr_sejongr_app_damoacamp,
        com_service_sealove_app_clubsea,
        kr_co_takout_boombim,
        kr_auth_ennote_app,
        com_service_sealove_app_jonathanho,
        kr_co_goodtire_mall,
        com_service_sealove_app_woorifisingclub,
        com_altavo_androidstudio_tester,
        com_altavo_android_fishlove,
        com_service_sealove_app_jinyoungfishing,
        com_service_sealove_app_newjidoho,
        com_service_sealove_app_newjunghwan,
        com_service_sealove_app_skyfishing,
        com_tirebank_apps_reservation,
        kr_or_cile_app,
        kr_newsmt_app,
        com_altavo_sejongwelfare,
        co_kr_roemsystem_fitsig,
        com_service_sealove_app_gangnamfishing,
        kr_co_enjoyall_app,
        kr_co_tour_app,
        com_evnotro_madang_app
    }
}
