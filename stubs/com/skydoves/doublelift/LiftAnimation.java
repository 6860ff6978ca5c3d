package com.skydoves.doublelift;

/** Stand-in for DoubleLift's animation kinds (not served by a registry). */
public enum LiftAnimation {
    NORMAL,
    BOUNCE
}
