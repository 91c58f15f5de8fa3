package com.priradex.SwiftLeads;

/**
 * Best-effort root commands run through Android's "su". Without root every call answers false at
 * once: su is missing (as off Android, e.g. under Robolectric) or refuses, and once the root check
 * has failed no command is tried again.
 */
public class RootUtil {
    private static boolean _RootChecked = false;
    private static boolean _IsRooted = false;

    public static boolean HasRootBeenChecked() {
        return _RootChecked;
    }

    public static boolean GetDeviceRootStatus() {
        if (!_RootChecked) {
            _IsRooted = RunAsRoot("id");
            _RootChecked = true;
        }
        return _IsRooted;
    }

    public static boolean SetDeviceBlueToothState(boolean on) {
        return RunAsRoot(on ? "svc bluetooth enable" : "svc bluetooth disable");
    }

    // KEYCODE_WAKEUP only turns the screen on, it never turns it off
    public static boolean TurnScreenOn() {
        return RunAsRoot("input keyevent 224");
    }

    // Where a rooted Android device keeps su
    private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su"};

    // true when the command ran as root and exited with 0
    private static boolean RunAsRoot(String command) {
        if (_RootChecked && !_IsRooted) {
            return false;
        }
        String su = null;
        for (String path : SU_PATHS) {
            if (new java.io.File(path).canExecute())
                su = path;
        }
        if (su == null)
            return false;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{su, "-c", command});
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
