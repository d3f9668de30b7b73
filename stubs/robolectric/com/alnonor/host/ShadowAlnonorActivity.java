package com.alnonor.host;

import com.alnonor.bace2017.AlnonorActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game's native library cocos2dcpp: skips its load and receives every
 * nativeCallIn(id, text), kept in order as "id:text" and printed.
 */
@Implements(AlnonorActivity.class)
public class ShadowAlnonorActivity extends ShadowActivity {
    public static final List<String> replies = new ArrayList<String>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public void nativeCallIn(int funcID, String text) {
        replies.add(funcID + ":" + text);
        System.out.println("nativeCallIn(" + funcID + ", " + text + ")");
    }

    @Resetter
    public static void reset() {
        replies.clear();
    }
}
