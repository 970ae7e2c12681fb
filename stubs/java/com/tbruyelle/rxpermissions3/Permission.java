/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions3), which no registry here serves. The
 * result RxPermissions emits for a request.
 */
package com.tbruyelle.rxpermissions3;

/**
 * The result of a permission request.
 */
public class Permission {

    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
