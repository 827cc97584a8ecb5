/*
 * Checks the switch's two listener callbacks. A click toggles the state and reports it to both
 * callbacks, in a fixed order. Setting the state from code stays silent unless its last argument
 * is true. Every callback is written into one shared list, and each test compares the whole list
 * at the end.
 */
package com.torsavel.mobile.component.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShSwitchViewTest {

    /**
     * Records both callbacks, in the order they arrive, as "switch <state>" or "state <state>"
     * strings. Each test gets a new list because JUnit creates a new instance for each test
     * method.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Builds a switch on the application context and attaches a listener whose two methods both
     * append to calls, so the tests can check both which callbacks fired and in what order.
     */
    private ShSwitchView newSwitch() {
        ShSwitchView view = new ShSwitchView(RuntimeEnvironment.getApplication());
        view.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChanged(boolean on) {
                calls.add("switch " + on);
            }

            @Override
            public void onStateChanged(boolean isOn) {
                calls.add("state " + isOn);
            }
        });
        return view;
    }

    @Test
    public void tapFlipsTheSwitchAndTellsBothListenerMethods() {
        ShSwitchView view = newSwitch();
        view.performClick();
        assertTrue(view.isChecked());
        view.performClick();
        assertFalse(view.isChecked());
        // Each click is expected to fire onSwitchStateChanged before onStateChanged, and to do so
        // once per toggle, giving four entries for two clicks.
        assertEquals("[switch true, state true, switch false, state false]", calls.toString());
    }

    @Test
    public void settingTheStateInCodeIsQuietUnlessAsked() {
        ShSwitchView view = newSwitch();
        // Neither setOn nor a setChecked call whose last argument is false may reach the listener,
        // so calls must still be empty after both.
        view.setOn(true);
        view.setChecked(false, true, false);
        assertFalse(view.isChecked());
        assertTrue(calls.isEmpty());
        // With the last argument true, one change produces exactly one pair of callbacks, in the
        // same order a click gives.
        view.setChecked(true, false, true);
        assertEquals("[switch true, state true]", calls.toString());
    }
}
