package com.alnonor.bace2017;

// General Manifests for our package
public final class Manifest
{
    // Permission
    public static final class permission
    {
        /**
         * Name of the C2D_MESSAGE permission, scoped to this package.
         */
        public static final String C2D_MESSAGE = "com.alnonor.bace2017.permission.C2D_MESSAGE";
    }
}
