/*
 * Keeps static per-SdkType stacks of attached cores. Entries are pushed on attach and removed on
 * detach or close. refocusFullScreenCore scans every stack and posts bringToFocus for the first
 * full-screen core found: stacks in HashMap order, and within a stack from oldest push to newest.
 */
package jp.valdelix.sdk.common.adview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.valdelix.sdk.common.types.SdkType;

public class AdViewRegistry {

    private static Map<SdkType, Stack<AdViewCore>> stacks = new HashMap<SdkType, Stack<AdViewCore>>();

    public static void register(SdkType sdkType, AdViewCore core) {
      Stack<AdViewCore> stack = stacks.get(sdkType);
      if(stack == null) {
        stack = new Stack<AdViewCore>();
      }
      stack.push(core);
      stacks.put(sdkType, stack);
    }

    /**
     * Removes a single occurrence; an unknown type or core is a no-op, so a second unregister
     * after close is harmless.
     */
    public static void unregister(SdkType sdkType, AdViewCore core) {
      Stack<AdViewCore> stack = stacks.get(sdkType);
      if(stack == null) {
        return;
      }

      stack.remove(core);
      stacks.put(sdkType, stack);
    }

    /**
     * Posts to the main looper so the focus change runs on the UI thread, and stops after at most
     * one core.
     */
    public static void refocusFullScreenCore() {
      List<AdViewCore> cores = getAllCores();
      for(final AdViewCore core : cores) {
        if(core.isFullScreen()) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
              public void run() {
                core.bringToFocus();
              }
            });
          break;
        }
      }
    }

    /**
     * Returns a fresh list, so callers can iterate it while stacks change.
     */
    public static List<AdViewCore> getAllCores() {
      List<AdViewCore> cores = new ArrayList<AdViewCore>();
      for(Stack<AdViewCore> stack : stacks.values()) {
        cores.addAll(stack);
      }
      return cores;
    }

  }
