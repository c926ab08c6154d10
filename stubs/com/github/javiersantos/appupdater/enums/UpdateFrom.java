// Stand-in for com.github.javiersantos:AppUpdater (no registry serves it): where updates are read.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    /**
     * The library also offers GOOGLE_PLAY, GITHUB, AMAZON, FDROID and XML.
     */
    JSON
}
