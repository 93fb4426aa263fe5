// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;

// The enabled languages are the setting kd.inte.enabledLangs, a comma-separated list of codes
// ("zh_CN" when unset).
public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (String code : System.getProperty("kd.inte.enabledLangs", "zh_CN").split(",")) {
            if (!code.trim().isEmpty()) {
                langs.add(new EnabledLang(code.trim()));
            }
        }
        return langs;
    }
}
