/*
 * Tracks attached MovieWebViews in one stack per SDK type, in static state shared across the
 * process. MovieWebView registers itself on attach and unregisters on detach or close. showTopAd
 * then posts activate to the main thread for the first full-screen view it finds.
 */
package jp.valdelix.sdk.common.addata;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.valdelix.sdk.common.AdSdk;

public class AdViewRegistry {
    private static final Map<AdSdk.SdkType, Stack<MovieWebView>> stacks = new HashMap<>();

    public static void register(AdSdk.SdkType sdkType, MovieWebView view) {
        Stack<MovieWebView> stack = stacks.get(sdkType);
        if (stack == null) {
            stack = new Stack<>();
        }
        stack.push(view);
        // The put covers the first view of an SDK type, whose stack was just created.
        stacks.put(sdkType, stack);
    }

    public static void unregister(AdSdk.SdkType sdkType, MovieWebView view) {
        Stack<MovieWebView> stack = stacks.get(sdkType);
        if (stack == null) {
            return;
        }
        stack.remove(view);
        stacks.put(sdkType, stack);
    }

    public static void showTopAd() {
        List<MovieWebView> views = getAll();

        // Order across SDK types follows HashMap iteration, and within a stack runs bottom to top,
        // so the first match is not necessarily the newest view.
        for (MovieWebView view : views) {
            if (view.isFullScreen()) {
                // Posting to the main looper lets callers on any thread trigger activate, which
                // touches the view hierarchy.
                new Handler(Looper.getMainLooper()).post(view::activate);
                break;
            }
        }
    }

    public static List<MovieWebView> getAll() {
        List<MovieWebView> views = new ArrayList<>();
        for (Stack<MovieWebView> stack : stacks.values()) {
            views.addAll(stack);
        }
        return views;
    }
}
