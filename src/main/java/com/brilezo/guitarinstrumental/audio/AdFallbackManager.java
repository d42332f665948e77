/*
 * Keeps one static instance per ad network and forwards the activity's create, start and resume
 * events to each network that is non-null. The forwarding always runs in field order, with the
 * LeadBolt network seventh. Pause, destroy and re-priming are accepted but forward nothing. As the
 * FallbackCallback it moves a static index from the last slot it used toward maxFallbackIndex and
 * creates the chosen network on first use. It then registers itself as that network's callback and
 * asks the network to show in the sub-view that matches its priority. All state is static, so
 * every instance and activity shares the same networks and index.
 */
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;
import android.view.View;

/**
 * Instances hold no state of their own: an instance exists to be passed as the callback, and any
 * instance reads and moves the same static index.
 */
public final class AdFallbackManager implements FallbackCallback {

    /**
     * Each network field stays null until it is assigned, and every notify method skips a null
     * field, so a network gets lifecycle events only after it exists; showNextFallbackNetwork is
     * where leadBoltNetwork is created.
     */
    private static AdNetworkOne 	    firstNetwork;
    private static AdNetworkTwo 	    secondNetwork;
    private static AdNetworkThree 	    thirdNetwork;
    private static AdNetworkFour 	    fourthNetwork;
    private static AdNetworkFive        fifthNetwork;
    private static AdNetworkSix         sixthNetwork;
    private static LeadBoltNetwork      leadBoltNetwork;
    private static AdNetworkSeven       eighthNetwork;
    private static AdNetworkEight       ninthNetwork;
    private static AdNetworkNine        tenthNetwork;
    private static NoOpAdNetwork        eleventhNetwork;
    private static AdNetworkTen         twelfthNetwork;
    private static AdNetworkEleven      thirteenthNetwork;
    private static AdNetworkTwelve      fourteenthNetwork;
    private static AdNetworkThirteen    fifteenthNetwork;

    /**
     * Both flags are compile-time constants; as declared, the loop in showNextFallbackNetwork
     * skips every index.
     */
    private static final boolean isFallbackDisabled = false;
    private static final boolean isDebugBuild = false;

    private static int networkSlotId0 = -1;
    private static int networkSlotId1 = -1;
    private static int networkSlotId2 = -1;
    private static int networkSlotId3 = -1;
    private static int networkSlotId4 = -1;
    private static int networkSlotId5 = -1;
    private static int networkSlotId6 = 0;
    private static int networkSlotId7 = -1;
    private static int networkSlotId8 = -1;
    private static int networkSlotId9 = -1;
    private static int networkSlotId10 = -1;
    private static int networkSlotId11 = -1;
    private static int networkSlotId12 = -1;
    private static int networkSlotId13 = -1;
    private static int networkSlotId14 = -1;
    private static int networkSlotId15 = -1;
    private static int networkSlotId16 = -1;
    private static int networkSlotId17 = -1;
    private static int networkSlotId18 = -1;
    private static int networkSlotId19 = -1;
    private static int networkSlotId20 = -1;
    private static int networkSlotId21 = -1;
    private static int networkSlotId22 = -1;
    private static int networkSlotId23 = -1;
    private static int networkSlotId24 = -1;
    private static int networkSlotId25 = -1;
    private static int networkSlotId26 = -1;
    private static int networkSlotId27 = -1;
    private static int networkSlotId28 = -1;
    private static int networkSlotId29 = -1;
    /**
     * The last fallback slot tried. It starts at 0, is set back to 0 by resetFallbackIndex, and is
     * pre-incremented on each showNextFallbackNetwork call even when no network is chosen.
     */
    private static int currentFallbackIndex;

    /**
     * Math.max gives 9 either way: max(1, 9) = 9 when fallback is disabled and max(0, 9) = 9
     * otherwise. Once currentFallbackIndex reaches 9, the next pre-increment makes it 10 and the
     * loop body no longer runs until a reset.
     */
    private static final int maxFallbackIndex = Math.max((isFallbackDisabled ? 1 : 0), 9);
    private static boolean fallbackActive = false;

    /**
     * Forwards the creation to each network that has been created.
     *
     * @param activity The current active activity.
     */
    static void notifyCreate(final Activity activity)
    {
        // The checks run in field declaration order, so earlier networks handle onCreate before
        // later ones; adding a network means adding a matching block here and in notifyStart and
        // notifyResume.
        if(firstNetwork != null)
        {
            firstNetwork.onCreate(activity);
        }

        if(secondNetwork != null)
        {
            secondNetwork.onCreate(activity);
        }

        if(thirdNetwork != null)
        {
            thirdNetwork.onCreate(activity);
        }

        if(fourthNetwork != null)
        {

            fourthNetwork.onCreate(activity);
        }

        if(fifthNetwork != null)
        {
            fifthNetwork.onCreate(activity);
        }

        if(sixthNetwork != null)
        {
            sixthNetwork.onCreate(activity);
        }

        if(leadBoltNetwork != null)
        {
            leadBoltNetwork.onCreate(activity);
        }

        if(eighthNetwork != null)
        {
            eighthNetwork.onCreate(activity);
        }

        if(ninthNetwork != null)
        {
            ninthNetwork.onCreate(activity);
        }

        if(tenthNetwork != null)
        {
            tenthNetwork.onCreate(activity);
        }

        if(eleventhNetwork != null)
        {
            eleventhNetwork.onCreate(activity);
        }

        if(twelfthNetwork != null)
        {
            twelfthNetwork.onCreate(activity);
        }

        if(thirteenthNetwork != null)
        {
            thirteenthNetwork.onCreate(activity);
        }

        if(fourteenthNetwork != null)
        {
            fourteenthNetwork.onCreate(activity);
        }

        if(fifteenthNetwork != null)
        {
            fifteenthNetwork.onCreate(activity);
        }
    }

    /** Forwards nothing to the created networks. */
    static void notifyPause()
    {
    }

    /**
     * @param activity The current active activity.
     */
    static void notifyStart(final Activity activity)
    {
        // Uses the same null-guarded order as notifyCreate, forwarding onStart.
        if(firstNetwork != null)
        {
            firstNetwork.onStart(activity);
        }

        if(secondNetwork != null)
        {
            secondNetwork.onStart(activity);
        }

        if(thirdNetwork != null)
        {
            thirdNetwork.onStart(activity);
        }

        if(fourthNetwork != null)
        {
            fourthNetwork.onStart(activity);
        }

        if(fifthNetwork != null)
        {
            fifthNetwork.onStart(activity);
        }

        if(sixthNetwork != null)
        {
            sixthNetwork.onStart(activity);
        }

        if(leadBoltNetwork != null)
        {
            leadBoltNetwork.onStart(activity);
        }

        if(eighthNetwork != null)
        {
            eighthNetwork.onStart(activity);
        }

        if(ninthNetwork != null)
        {
            ninthNetwork.onStart(activity);
        }

        if(tenthNetwork != null)
        {
            tenthNetwork.onStart(activity);
        }

        if(eleventhNetwork != null)
        {
            eleventhNetwork.onStart(activity);
        }

        if(twelfthNetwork != null)
        {
            twelfthNetwork.onStart(activity);
        }

        if(thirteenthNetwork != null)
        {
            thirteenthNetwork.onStart(activity);
        }

        if(fourteenthNetwork != null)
        {
            fourteenthNetwork.onStart(activity);
        }

        if(fifteenthNetwork != null)
        {
            fifteenthNetwork.onStart(activity);
        }
    }

    /** Forwards nothing to the created networks. */
    static void primeNetworksAgain()
    {
    }

    /**
     * @param activity The current active activity.
     */
    static void notifyResume(final Activity activity)
    {
        // Uses the same order again, forwarding onResume; nothing is forwarded on pause because
        // notifyPause is empty.
        if(firstNetwork != null)
        {
            firstNetwork.onResume(activity);
        }

        if(secondNetwork != null)
        {
            secondNetwork.onResume(activity);
        }

        if(thirdNetwork != null)
        {
            thirdNetwork.onResume(activity);
        }

        if(fourthNetwork != null)
        {
            fourthNetwork.onResume(activity);
        }

        if(fifthNetwork != null)
        {
            fifthNetwork.onResume(activity);
        }

        if(sixthNetwork != null)
        {
            sixthNetwork.onResume(activity);
        }

        if(leadBoltNetwork != null)
        {
            leadBoltNetwork.onResume(activity);
        }

        if(eighthNetwork != null)
        {
            eighthNetwork.onResume(activity);
        }

        if(ninthNetwork != null)
        {
            ninthNetwork.onResume(activity);
        }

        if(tenthNetwork != null)
        {
            tenthNetwork.onResume(activity);
        }

        if(eleventhNetwork != null)
        {
            eleventhNetwork.onResume(activity);
        }

        if(twelfthNetwork != null)
        {
            twelfthNetwork.onResume(activity);
        }

        if(thirteenthNetwork != null)
        {
            thirteenthNetwork.onResume(activity);
        }

        if(fourteenthNetwork != null)
        {
            fourteenthNetwork.onResume(activity);
        }

        if(fifteenthNetwork != null)
        {
            fifteenthNetwork.onResume(activity);
        }
    }

    /**
     * Accepts the destroy event but releases nothing: the networks and the fallback index stay in
     * their static fields for the next activity.
     */
    static void notifyDestroy()
    {
    }

    /**
     * Restarts the fallback walk, so the next showNextFallbackNetwork call begins at index 1.
     */
    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    /**
     * Does nothing when no ad view is given. Otherwise it looks for the next eligible slot, and
     * only when that yields a network does it set the network up and try to show it.
     */
    @Override
    public final void showNextFallbackNetwork(final Activity activity, final View currentFallbackAdView)
    {
        if(currentFallbackAdView != null) {
            AdNetwork fallbackNetwork = null;

            // Only index -1 picks LeadBolt, and only while fallback is disabled.
            for(int fallbackIndex = ++currentFallbackIndex; fallbackIndex <= maxFallbackIndex; fallbackIndex++) {
                // With isFallbackDisabled false as declared, !false is true for every index, so
                // each pass continues and the loop ends with fallbackNetwork still null.
                if(!isFallbackDisabled || fallbackIndex != -1) {
                    continue;
                }

                // Remembers the slot actually used, so the next call resumes after it.
                currentFallbackIndex = fallbackIndex;
                // Created on first use and reused afterwards, which also lets the lifecycle notify
                // methods reach it.
                if(AdFallbackManager.leadBoltNetwork == null) {
                    AdFallbackManager.leadBoltNetwork = new LeadBoltNetwork();
                }
                fallbackNetwork = AdFallbackManager.leadBoltNetwork;
                break;
            }

            // Both fields are set before canShow is called, so the network sees them when it runs.
            if(fallbackNetwork != null) {
                fallbackNetwork.callback = this;
                fallbackNetwork.isFallback = true;
            }

            if(fallbackNetwork != null)
            {
                // Looks up the sub-view inside the given ad view by the network's priority; a null
                // result skips showing.
                final View adNetworkView = ViewFinder.findView(currentFallbackAdView, fallbackNetwork.getPriority());
                if(adNetworkView != null)
                {
                    // The returned boolean is ignored here.
                    fallbackNetwork.canShow(activity, adNetworkView);
                }
            }
        }
    }
}
