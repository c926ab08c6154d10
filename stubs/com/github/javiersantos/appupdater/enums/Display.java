// Stand-in for com.github.javiersantos:AppUpdater (no registry serves it): how an update is shown.
package com.github.javiersantos.appupdater.enums;

public enum Display {
    /**
     * The library's enum also has DIALOG and SNACKBAR.
     */
    NOTIFICATION
}
