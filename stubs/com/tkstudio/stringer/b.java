/*
 * Stand-in for the string class that the maker's obfuscator generates at build time. Its strings
 * are hidden and can't be had, so each method returns a placeholder, its own name, except where the
 * platform accepts only a real name: fl() a class that exists, fs() and ft() a system service,
 * gi() a digest algorithm.
 */
package com.tkstudio.stringer;

import android.content.Context;
import android.security.keystore.KeyProperties;

public final class b {
    private b() {
    }

    public static String fl() { return b.class.getName(); }
    public static String fm() { return "fm"; }
    public static String fn() { return "fn"; }
    public static String fo() { return "fo"; }
    public static String fp() { return "fp"; }
    public static String fq() { return "fq"; }
    public static String fr() { return "fr"; }
    public static String fs() { return Context.NOTIFICATION_SERVICE; }
    public static String ft() { return Context.NOTIFICATION_SERVICE; }
    public static String fu() { return "fu"; }
    public static String fv() { return "fv"; }
    public static String fw() { return "fw"; }
    public static String fx() { return "fx"; }
    public static String fy() { return "fy"; }
    public static String fz() { return "fz"; }
    public static String ga() { return "ga"; }
    public static String gb() { return "gb"; }
    public static String gc() { return "gc"; }
    public static String gd() { return "gd"; }
    public static String ge() { return "ge"; }
    public static String gf() { return "gf"; }
    public static String gg() { return "gg"; }
    public static String gh() { return "gh"; }
    public static String gi() { return KeyProperties.DIGEST_SHA256; }
    public static String gj() { return "gj"; }
    public static String gk() { return "gk"; }
    public static String gl() { return "gl"; }
    public static String gm() { return "gm"; }
    public static String gn() { return "gn"; }
    public static String go() { return "go"; }
    public static String gp() { return "gp"; }
    public static String gq() { return "gq"; }
    public static String gr() { return "gr"; }
    public static String gs() { return "gs"; }
    public static String gt() { return "gt"; }
    public static String gu() { return "gu"; }
    public static String gv() { return "gv"; }
    public static String gw() { return "gw"; }
    public static String gx() { return "gx"; }
    public static String gy() { return "gy"; }
    public static String gz() { return "gz"; }
    public static String ha() { return "ha"; }
    public static String hb() { return "hb"; }
    public static String hc() { return "hc"; }
    public static String hd() { return "hd"; }
    public static String he() { return "he"; }
    public static String hf() { return "hf"; }
    public static String hg() { return "hg"; }
    public static String hh() { return "hh"; }
    public static String hi() { return "hi"; }
    public static String hj() { return "hj"; }
    public static String hk() { return "hk"; }
    public static String hl() { return "hl"; }
    public static String hm() { return "hm"; }
    public static String hn() { return "hn"; }
    public static String ho() { return "ho"; }
    public static String hp() { return "hp"; }
    public static String hq() { return "hq"; }
    public static String hr() { return "hr"; }
    public static String hs() { return "hs"; }
    public static String ht() { return "ht"; }
    public static String hu() { return "hu"; }
    public static String hv() { return "hv"; }
    public static String hw() { return "hw"; }
}
