/*
 * Keeps one static reference per ad network, passes activity start, resume and pause events on to
 * every network that exists, and implements FallbackHandler as a numbered fallback rotation. The
 * notify methods call each non-null network in one fixed order, so the caller forwards its
 * activity's start, resume and pause through them. All state is static, so every instance of the
 * registry shares the same networks and the same fallbackIndex. showNextFallback moves
 * fallbackIndex on by one on each call that has a container, and resetFallbackIndex sets it back
 * to 0, which restarts the rotation.
 */
package com.dalteria.songs;

import android.app.Activity;
import android.view.View;

/**
 * A registry for all of the ad networks utilized by this app.
 */
@SuppressWarnings("unused")
public final class AdNetworkRegistry implements FallbackHandler {
	/** Whether debug mode is enabled for this build. */
	private final static boolean debugEnabled = false;
	private final static boolean testMode = false;
	/**
	 * Every slot index field starts at -1 except seventhSlotIndex, which starts at 0.
	 */
	private static int firstSlotIndex = -1;
	private static int secondSlotIndex = -1;
	private static int thirdSlotIndex = -1;
	private static int fourthSlotIndex = -1;
	private static int fifthSlotIndex = -1;
	private static int sixthSlotIndex = -1;
	private static int seventhSlotIndex = 0;
	private static int eighthSlotIndex = -1;
	private static int ninthSlotIndex = -1;
	private static int tenthSlotIndex = -1;
	private static int eleventhSlotIndex = -1;
	private static int twelfthSlotIndex = -1;
	private static int thirteenthSlotIndex = -1;
	private static int fourteenthSlotIndex = -1;

	/** The current position in the fallback rotation. */
	private static int fallbackIndex;

	private static int fifteenthSlotIndex = -1;

	private static int sixteenthSlotIndex = -1;

	private static int seventeenthSlotIndex = -1;

	private static int eighteenthSlotIndex = -1;

	private static int nineteenthSlotIndex = -1;

	private static int twentiethSlotIndex = -1;

	private static int twentyFirstSlotIndex = -1;

	private static int twentySecondSlotIndex = -1;

	private static int twentyThirdSlotIndex = -1;

	private static int twentyFourthSlotIndex = -1;

	private static int twentyFifthSlotIndex = -1;

	private static int twentySixthSlotIndex = -1;

	private static int twentySeventhSlotIndex = -1;

	private static int twentyEighthSlotIndex = -1;

	private static int twentyNinthSlotIndex = -1;

	private static int thirtiethSlotIndex = -1;

	private static boolean fallbackActive = false;

	/**
	 * Evaluates to 9 either way, since Math.max(1, 9) with debugEnabled and Math.max(0, 9) without
	 * both give 9, so fallback scans stop at index 9.
	 */
	private final static int maxFallbackIndex = Math.max(debugEnabled ? 1 : 0, 9);

	/**
	 * Each network reference starts null; the notify and visit methods skip the null ones, and
	 * showNextFallback creates fallbackAdNetwork when its scan first needs it.
	 */
	private static FirstAdNetwork firstAdNetwork;
	private static SecondAdNetwork secondAdNetwork;
	private static ThirdAdNetwork thirdAdNetwork;
	private static FourthAdNetwork fourthAdNetwork;
	private static NoOpAdNetworkOne noOpAdNetworkOne;
	private static FifthAdNetwork fifthAdNetwork;
	private static FallbackAdNetwork fallbackAdNetwork;
	private static SixthAdNetwork sixthAdNetwork;
	private static NoOpAdNetworkFour noOpAdNetworkFour;
	private static SeventhAdNetwork seventhAdNetwork;
	private static NoOpAdNetworkFive noOpAdNetworkFive;
	private static EighthAdNetwork eighthAdNetwork;
	private static NoOpAdNetworkThree noOpAdNetworkThree;
	private static NoOpAdNetworkTwo noOpAdNetworkTwo;
	private static NinthAdNetwork ninthAdNetwork;

	static void noOp() {
	}

	/**
	 * Visits each registered ad network; currently has no effect.
	 */
	static void visitNetworks() {
		// Runs the same null checks in the same network order as the notify methods, but each
		// branch only copies the field into a local, so no network is called and no state changes.
		if (firstAdNetwork != null) {
			FirstAdNetwork network = firstAdNetwork;
		}
		if (secondAdNetwork != null) {
			SecondAdNetwork network = secondAdNetwork;
		}
		if (thirdAdNetwork != null) {
			ThirdAdNetwork network = thirdAdNetwork;
		}
		if (fourthAdNetwork != null) {
			FourthAdNetwork network = fourthAdNetwork;
		}
		if (noOpAdNetworkOne != null) {
			NoOpAdNetworkOne network = noOpAdNetworkOne;
		}
		if (fifthAdNetwork != null) {
			FifthAdNetwork network = fifthAdNetwork;
		}
		if (fallbackAdNetwork != null) {
			FallbackAdNetwork network = fallbackAdNetwork;
		}
		if (sixthAdNetwork != null) {
			SixthAdNetwork network = sixthAdNetwork;
		}
		if (noOpAdNetworkFour != null) {
			NoOpAdNetworkFour network = noOpAdNetworkFour;
		}
		if (seventhAdNetwork != null) {
			SeventhAdNetwork network = seventhAdNetwork;
		}
		if (noOpAdNetworkFive != null) {
			NoOpAdNetworkFive network = noOpAdNetworkFive;
		}
		if (eighthAdNetwork != null) {
			EighthAdNetwork network = eighthAdNetwork;
		}
		if (noOpAdNetworkThree != null) {
			NoOpAdNetworkThree network = noOpAdNetworkThree;
		}
		if (noOpAdNetworkTwo != null) {
			NoOpAdNetworkTwo network = noOpAdNetworkTwo;
		}
		if (ninthAdNetwork != null) {
			NinthAdNetwork network = ninthAdNetwork;
		}
	}

	/**
	 * Notifies all ad networks that their parent activity is starting.
	 *
	 * @param activity the {@link android.app.Activity} showing the ads
	 */
	static void notifyActivityStart(Activity activity) {
		// Networks are called in a fixed order, the first network through to the ninth with the
		// fallback and no-op networks in between; a network that was never created is skipped and
		// gets no start event.
		if (firstAdNetwork != null) {
			firstAdNetwork.onActivityStart(activity);
		}
		if (secondAdNetwork != null) {
			secondAdNetwork.onActivityStart(activity);
		}
		if (thirdAdNetwork != null) {
			thirdAdNetwork.onActivityStart(activity);
		}
		if (fourthAdNetwork != null) {
			fourthAdNetwork.onActivityStart(activity);
		}
		if (noOpAdNetworkOne != null) {
			noOpAdNetworkOne.onActivityStart(activity);
		}
		if (fifthAdNetwork != null) {
			fifthAdNetwork.onActivityStart(activity);
		}
		if (fallbackAdNetwork != null) {
			fallbackAdNetwork.onActivityStart(activity);
		}
		if (sixthAdNetwork != null) {
			sixthAdNetwork.onActivityStart(activity);
		}
		if (noOpAdNetworkFour != null) {
			noOpAdNetworkFour.onActivityStart(activity);
		}
		if (seventhAdNetwork != null) {
			seventhAdNetwork.onActivityStart(activity);
		}
		if (noOpAdNetworkFive != null) {
			noOpAdNetworkFive.onActivityStart(activity);
		}
		if (eighthAdNetwork != null) {
			eighthAdNetwork.onActivityStart(activity);
		}
		if (noOpAdNetworkThree != null) {
			noOpAdNetworkThree.onActivityStart(activity);
		}
		if (noOpAdNetworkTwo != null) {
			noOpAdNetworkTwo.onActivityStart(activity);
		}
		if (ninthAdNetwork != null) {
			ninthAdNetwork.onActivityStart(activity);
		}
	}

	/**
	 * Notifies all ad networks that their parent activity is resuming.
	 *
	 * @param activity the {@link android.app.Activity} showing the ads
	 */
	static void notifyActivityResume(Activity activity) {
		// Uses the same order as notifyActivityStart; no state here records which events were
		// sent, so resume reaches every non-null network even without an earlier start.
		if (firstAdNetwork != null) {
			firstAdNetwork.onActivityResume(activity);
		}
		if (secondAdNetwork != null) {
			secondAdNetwork.onActivityResume(activity);
		}
		if (thirdAdNetwork != null) {
			thirdAdNetwork.onActivityResume(activity);
		}
		if (fourthAdNetwork != null) {
			fourthAdNetwork.onActivityResume(activity);
		}
		if (noOpAdNetworkOne != null) {
			noOpAdNetworkOne.onActivityResume(activity);
		}
		if (fifthAdNetwork != null) {
			fifthAdNetwork.onActivityResume(activity);
		}
		if (fallbackAdNetwork != null) {
			fallbackAdNetwork.onActivityResume(activity);
		}
		if (sixthAdNetwork != null) {
			sixthAdNetwork.onActivityResume(activity);
		}
		if (noOpAdNetworkFour != null) {
			noOpAdNetworkFour.onActivityResume(activity);
		}
		if (seventhAdNetwork != null) {
			seventhAdNetwork.onActivityResume(activity);
		}
		if (noOpAdNetworkFive != null) {
			noOpAdNetworkFive.onActivityResume(activity);
		}
		if (eighthAdNetwork != null) {
			eighthAdNetwork.onActivityResume(activity);
		}
		if (noOpAdNetworkThree != null) {
			noOpAdNetworkThree.onActivityResume(activity);
		}
		if (noOpAdNetworkTwo != null) {
			noOpAdNetworkTwo.onActivityResume(activity);
		}
		if (ninthAdNetwork != null) {
			ninthAdNetwork.onActivityResume(activity);
		}
	}

	/**
	 * Visits each registered ad network; currently has no effect.
	 */
	static void visitNetworksAgain() {
		// Works like visitNetworks: each non-null field is copied into a local and nothing is
		// called.
		if (firstAdNetwork != null) {
			FirstAdNetwork network = firstAdNetwork;
		}
		if (secondAdNetwork != null) {
			SecondAdNetwork network = secondAdNetwork;
		}
		if (thirdAdNetwork != null) {
			ThirdAdNetwork network = thirdAdNetwork;
		}
		if (fourthAdNetwork != null) {
			FourthAdNetwork network = fourthAdNetwork;
		}
		if (noOpAdNetworkOne != null) {
			NoOpAdNetworkOne network = noOpAdNetworkOne;
		}
		if (fifthAdNetwork != null) {
			FifthAdNetwork network = fifthAdNetwork;
		}
		if (fallbackAdNetwork != null) {
			FallbackAdNetwork network = fallbackAdNetwork;
		}
		if (sixthAdNetwork != null) {
			SixthAdNetwork network = sixthAdNetwork;
		}
		if (noOpAdNetworkFour != null) {
			NoOpAdNetworkFour network = noOpAdNetworkFour;
		}
		if (seventhAdNetwork != null) {
			SeventhAdNetwork network = seventhAdNetwork;
		}
		if (noOpAdNetworkFive != null) {
			NoOpAdNetworkFive network = noOpAdNetworkFive;
		}
		if (eighthAdNetwork != null) {
			EighthAdNetwork network = eighthAdNetwork;
		}
		if (noOpAdNetworkThree != null) {
			NoOpAdNetworkThree network = noOpAdNetworkThree;
		}
		if (noOpAdNetworkTwo != null) {
			NoOpAdNetworkTwo network = noOpAdNetworkTwo;
		}
		if (ninthAdNetwork != null) {
			NinthAdNetwork network = ninthAdNetwork;
		}
	}

	/**
	 * Notifies all ad networks that their parent activity is pausing.
	 *
	 * @param activity the {@link android.app.Activity} showing the ads
	 */
	static void notifyActivityPause(Activity activity) {
		// Pause events reach the networks in the same order as start and resume, not in reverse.
		if (firstAdNetwork != null) {
			firstAdNetwork.onActivityPause(activity);
		}
		if (secondAdNetwork != null) {
			secondAdNetwork.onActivityPause(activity);
		}
		if (thirdAdNetwork != null) {
			thirdAdNetwork.onActivityPause(activity);
		}
		if (fourthAdNetwork != null) {
			fourthAdNetwork.onActivityPause(activity);
		}
		if (noOpAdNetworkOne != null) {
			noOpAdNetworkOne.onActivityPause(activity);
		}
		if (fifthAdNetwork != null) {
			fifthAdNetwork.onActivityPause(activity);
		}
		if (fallbackAdNetwork != null) {
			fallbackAdNetwork.onActivityPause(activity);
		}
		if (sixthAdNetwork != null) {
			sixthAdNetwork.onActivityPause(activity);
		}
		if (noOpAdNetworkFour != null) {
			noOpAdNetworkFour.onActivityPause(activity);
		}
		if (seventhAdNetwork != null) {
			seventhAdNetwork.onActivityPause(activity);
		}
		if (noOpAdNetworkFive != null) {
			noOpAdNetworkFive.onActivityPause(activity);
		}
		if (eighthAdNetwork != null) {
			eighthAdNetwork.onActivityPause(activity);
		}
		if (noOpAdNetworkThree != null) {
			noOpAdNetworkThree.onActivityPause(activity);
		}
		if (noOpAdNetworkTwo != null) {
			noOpAdNetworkTwo.onActivityPause(activity);
		}
		if (ninthAdNetwork != null) {
			ninthAdNetwork.onActivityPause(activity);
		}
	}

	// ---------------------------------------------------------
	// Methods specific to FallbackHandler
	// ---------------------------------------------------------

	@Override
	public final void resetFallbackIndex() {
		// After this reset, the next showNextFallback call moves the index to 1 and scans from
		// there.
		String msg = new StringBuilder(51).append("resetting mCurrentFallbackIndex from ")
				.append(fallbackIndex).append(" to 0").toString();
		fallbackIndex = 0;
	}

	/**
	 * Moves the rotation on by one, scans the remaining indices up to maxFallbackIndex for a
	 * network to use, and shows that network inside the matching child view of adContainerView.
	 */
	@Override
	public final void showNextFallback(Activity activity, View adContainerView) {
		// A null container returns before fallbackIndex is touched, so the rotation does not move
		// on for that call.
		if (adContainerView == null) {
			return;
		}

		String currentMsg = new StringBuilder(53).append("getNextFallbackNetwork - mCurrentFallbackIndex is: ")
				.append(fallbackIndex).toString();
		String startMsg = new StringBuilder(53).append("getNextFallbackNetwork starting from: ").append(fallbackIndex + 1).toString();
		// Moving on before the scan means each call advances the rotation by one even if nothing
		// is shown: starting from 0, the first call scans indices 1 to 9, the second 2 to 9, and
		// so on.
		int i = fallbackIndex + 1;
		fallbackIndex = i;
		AdProvider network = null;
		// Scans upward from the new index to 9 inclusive; once fallbackIndex is already 9 or more,
		// i starts past the limit, the body never runs and network stays null.
		for (; i <= maxFallbackIndex; i++) {
			if (i == -1 && debugEnabled) {
				fallbackIndex = i;
				if (fallbackAdNetwork == null) {
					fallbackAdNetwork = new FallbackAdNetwork();
				}
				network = fallbackAdNetwork;
				StringBuilder sb = new StringBuilder();
				sb.append("chose LeadBolt");
				sb.append(", index: ").append(i);
				String msgStr = sb.toString();
				break;
			}
		}

		// A chosen network is pointed back to this handler and flagged as a fallback before it is
		// asked to show anything.
		if (network != null) {
			network.fallbackHandler = this;
			network.isFallback = true;
		}
		if (network != null) {
			// The ad goes only into the child container found by the network's own container id;
			// if findContainer returns null, nothing is shown, but fallbackIndex has already moved
			// on.
			View expandedAdContainerView = AdViewHelper.findContainer(adContainerView, network.getContainerId());
			if (expandedAdContainerView != null) {
				network.showAd(activity, expandedAdContainerView);
			}
		}
	}
}
