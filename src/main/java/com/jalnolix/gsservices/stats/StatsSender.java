/*
 * Base class for event senders: it holds an optional StatsFilter that decides whether an event
 * goes out, notifies every GSService of events sent and may copy them to a debug mirror sender.
 * CreateFilter must run before SendEventFiltered, since it sets the services pointer that the send
 * path dereferences. The filter config comes from a local asset file but is replaced by server
 * settings when present, and OnSettingsUpdated reloads it from them. debugMirrorFlag is recomputed
 * on filter creation, settings update and ADID update, and once on it stays on unless
 * SetDebugMirrorFlag clears it. Subclasses supply the transport through SendEvent and Flush and
 * implement the typed event hooks.
 */
package com.jalnolix.gsservices.stats;

import android.app.Activity;

import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Arrays;

import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class StatsSender {
    /**
     * Set only by CreateFilter and null before that call.
     */
    protected GSServices services;
    protected String        id;
    /**
     * Stays null if CreateFilter failed or never ran, in which case SendEventFiltered sends
     * directly through SendEvent.
     */
    protected StatsFilter filter;

    /**
     * Flag indicating that this sender mirrors its events to the debug
     * mirror sender, in addition to the global GSSettings.mDebugMirrorEvents flag
     */
    private boolean debugMirrorFlag = false;

    public StatsSender(String theID) {
        this.id     = theID;
    }

    public void CreateFilter(GSServices theServices, String theID) {
        this.services = theServices;

        // The local config is read from gsgs/<id>.json, e.g. gsgs/aws.json for id aws.
        String fileContent = theServices.LoadFile("gsgs/" + theID + ".json");

        // The local file is parsed first, so if it does not parse, no filter is created even when
        // server settings exist.
        try {
            JSONObject json = new JSONObject(fileContent);

            // A server-side config replaces the whole local JSON; the two are not merged.
            JSONObject settings = theServices.GetSettings().GetSettingJSON(theID);

            if (settings != null) {
                GSLogger.d("Using for filter " + theID + " server-side config");

                json = settings;
            } else
                GSLogger.d("Using for filter " + theID + " client-side config");

            this.SetFilter(new StatsFilter(this, theID, json));
        } catch (Exception e) {
            GSLogger.d("Failed to create filter: " + e.getMessage());
        }

        // Runs even when filter creation failed, so the mirror flag is still evaluated.
        this.updateDebugMirrorFlag();
    }

    public StatsFilter GetFilter() { return this.filter; }
    public String GetID() { return this.id; }

    public void OnADIDUpdated() {
       this.updateDebugMirrorFlag();
    }

    public void OnSettingsUpdated() {
        // Reset filter with updated settings
        try {
            // Without a filter there is nothing to refresh; the filter is looked up by the id
            // CreateFilter gave it.
            if (this.filter != null) {
                JSONObject filterJSON = this.services.GetSettings().GetSettingJSON(this.filter.id);

                if (filterJSON != null) {
                    // Resetting before load keeps rules from the previous config from surviving;
                    // with no server JSON the current filter is left untouched.
                    this.filter.reset();
                    this.filter.load(filterJSON);

                    GSLogger.d("Updated filter from server-side settings");
                }
            }

            this.updateDebugMirrorFlag();
        } catch (Exception e) {
            GSLogger.e("OnSettingsUpdated: " + e.getMessage());
        }
    }

    public void SendEventFiltered(String theUserID, AdsEvent theEvent) {
        boolean needSend = true;

        // With a filter, its trySend result decides whether the notifications and mirroring below
        // run; without one the event is sent directly and counts as sent.
        if (this.filter != null)
            needSend = this.filter.trySend(theUserID, theEvent);
        else
            this.SendEvent(theUserID, theEvent);

        if (needSend) {
            // Every registered service is told which sender sent the event.
            for (GSService gsService : services.GetServices()) {
                gsService.OnEventSent(this.id, theEvent);
            }

            // Mirroring happens if either this sender's own flag or the global settings flag is
            // on.
            if (this.debugMirrorFlag || GSSettings.mDebugMirrorEvents) {
                StatsSender debugMirrorSender = services.GetStats().GetSender(Stats.SENDER_AWS);

                // Events are not mirrored when no AWS sender is registered or when this sender is
                // that sender.
                if (debugMirrorSender != null && debugMirrorSender != this) {
                    // The mirror event is derived from theEvent with the name debug_mirror and
                    // records this sender's id and the event's original name.
                    AdsEvent debugMirrorEvent = new AdsEvent(theEvent, "debug_mirror");

                    debugMirrorEvent.With("sender", this.id);
                    debugMirrorEvent.With("name_original", theEvent.mEventName);

                    // Sent through SendEvent, so the mirror sender's own filter is not applied.
                    debugMirrorSender.SendEvent(theUserID, debugMirrorEvent);
                }
            }
        }
    }

    public abstract void SendEvent(String theUserID, AdsEvent theAdsEvent);

    /**
     * Sends buffered events right away.
     */
    public abstract void Flush();

    /**
     * Decides whether this sender mirrors events: the sender must be listed in
     * debug_mirror_senders, and then either the user ID must be in checklist_users or the ADID in
     * checklist_adids.
     */
    private void updateDebugMirrorFlag() {
        // 1. Are we already in debug mode?
        if (this.debugMirrorFlag) {
            // The flag is sticky here: once on, only SetDebugMirrorFlag can turn it off.
            GSLogger.d("StatsSender: UpdateDebugMirrorFlag: flag is already enabled (whether through cheat client call or through settings/ADID update, so skip further checks and attempts to toggle it");
            return;
        }

        try {
            // 2. Is there's valid services or settings pointer?
            if (services == null || services.GetSettings() == null) {
                GSLogger.d("StatsSender: UpdateDebugMirrorFlag: no service/settings, skip processing, flag would remain in OFF state");

                return;
            }

            // 3. Read debug mirror senders list and verify if current sender is included
            String debugMirrorEventsSenders = services.GetSettings().GetSettingString("debug_mirror_senders", "");

            GSLogger.d("StatsSender: UpdateDebugMirrorFlag: debug_mirror_senders (current sender: " + this.id + ") : '" + debugMirrorEventsSenders + "'");

            // This is a substring test, so id aws also matches a list such as "aws2,fb".
            boolean mirrorForSender = debugMirrorEventsSenders.contains(this.id);
            if (mirrorForSender) {
                // 4. Read user list, if user listed, we are in debug mirror mode
                String userList = services.GetSettings().GetSettingString("checklist_users", "");
                String currentUserID = services.GetUser().GetUserID();

                GSLogger.d("StatsSender: UpdateDebugMirrorFlag: checklist users (our user id - " + currentUserID + "): '" + userList + "'");

                boolean oldDebugMirrorFlag = this.debugMirrorFlag;

                // The list is comma-separated and only a whole entry matches. An empty user ID is
                // excluded explicitly, since an empty list splits into one empty entry.
                this.debugMirrorFlag = !currentUserID.isEmpty() && Arrays.asList(userList.split(",")).contains(currentUserID);

                // The ADID list is consulted only when the user list gave no match; e.g. list
                // "u1,u2" matches user u2 but not user u, which falls through to the ADID check.
                if (!this.debugMirrorFlag) {
                    // 5. Read current user ADID - in case we found it in ADID list, we are in debug mode, as well
                    boolean result = services.GetAdvertisingIDProvider().GetResult();

                    GSLogger.d("StatsSender: UpdateDebugMirrorFlag: ADID request result: " + result);

                    // If the ADID is not ready yet the flag stays off; OnADIDUpdated calls this
                    // method again later.
                    if (result) {
                        // ADID is ready, do check
                        String currentADID = services.GetAdvertisingIDProvider().GetAdvertisingID();
                        String ADIDList = services.GetSettings().GetSettingString("checklist_adids", "");

                        GSLogger.d("StatsSender: UpdateDebugMirrorFlag: ADIDs users (our ADID - " + currentADID + "): '" + ADIDList + "'");

                        // Unlike the user list, the ADID list is searched by substring rather than
                        // split into whole entries.
                        this.debugMirrorFlag = ADIDList.contains(currentADID);
                    }
                }

                GSLogger.d("StatsSender: UpdateDebugMirrorFlag: " + oldDebugMirrorFlag + " -> " + this.debugMirrorFlag);
            }
        } catch (Exception e) {
            // Any exception leaves the flag at whatever value had been set before it was thrown.
            GSLogger.w("StatsSender: UpdateDebugMirrorFlag: something gone wrong: " + e.getMessage());
        }
    }

    /**
     * Turning the flag on overrides the settings, and it stays on; turning it off can be undone by
     * the next settings or ADID update.
     */
    public void SetDebugMirrorFlag(final boolean theEnable) {
        // Method for cheat client only
        GSLogger.d("StatsSender: SetDebugMirrorFlag (" + this.id + "): " + this.debugMirrorFlag + " -> " + theEnable);

        this.debugMirrorFlag = theEnable;
    }

    /**
     * Typed event hooks each subclass implements; the base class itself never calls them.
     */
    public abstract void OnAuctionStarted(String theUserID, int theConnection, String theSlotID, String theType, String theBiddersCSV);
    public abstract void OnAuctionCompleted(String theUserID, int theConnection, String theSlotID, String theType, String theBiddersCSV, String theWinner, float theTime);
    public abstract void OnAuctionTimedout(String theUserID, int theConnection, String theSlotID, String theType, String theTimedOutCSV);
    public abstract void OnBidderFailed(String theUserID, int theConnection, String theSlotID, String theBidder, String theReason);
    public abstract void OnAuctionFailed(String theUserID, int theConnection, String theSlotID, String theType, String theBiddersCSV);
    public abstract void OnAFIDSet(String theUserID, final String theAFID);
    public abstract void OnSlotOnScreen(String theUserID, int theConnection, String theGameSlotID, String theSlotID, String theBidder, boolean theCanShow, boolean theQualify, boolean thePrepared);
    public abstract void OnRequestVideo(String theUserID, int theConnection, String theSlotID, String theBidder, AdsRequestPersonalizedEnum thePersonalized);
    public abstract void OnRequestVideoCompleted(String theUserID, int theConnection, String theSlotID, String theBidder, String theAdID, String theFID, AdsRequestPersonalizedEnum thePersonalized);
    public abstract void OnRequestVideoFailed(String theUserID, int theConnection, String theSlotID, String theBidder, String theReason, String theAdID, String theFID, AdsRequestPersonalizedEnum thePersonalized);
    public abstract void OnVideoStarted(String theUserID, int theConnection, String theGameSlotID, String theSlotID, String theBidder, String theAdID, String theFID, String thePlacementID);
    public abstract void OnVideoFinished(String theUserID, int theConnection, String theGameSlotID, String theSlotID, String theBidder, boolean theSuccess, boolean theClicked, String theAdID, String theFID, String theImpID, String theSubnetwork);
    public abstract void OnInit(String theUserID, String theAFID, int theConnection, String theSDKVersion);
    public abstract void OnInitAds(int theConnection, String thePoolsHash);
    public abstract void OnLogGIResult(int theConnection, int theIap, int theOrganic, int theDays, int theCents, int theWon, int theLostReason);
    public abstract void OnPause(int theConnection);
    public abstract void OnResume(int theConnection);
    public abstract void OnPrerollPlayed(String theUserID, int theConnection, String thePrerollName);
    public abstract void OnInsentiveShown(String theUserID, int theConnection, String theAdID, String theFID);
    public abstract void OnImpressionConfirm(String theUserID, int theConnection, String theImpressionID, String theCustom0, String theCustom1, String theCustom2, int theState);
    public abstract void OnUserIDSet(String theUserID, final String theOpaqueID);
    public abstract void OnPurchase(String theUserID, String thePurchaseData, String theSignature, String thePrice, String theCurrency, String theSKU, int theAmount, boolean theValidated, boolean theSandbox);
    public abstract void OnItemUsed(String theUserID, int theConnection, String theGameSlotID);

    /**
     * Replaces the filter without resetting it or recomputing the mirror flag.
     */
    public void SetFilter(StatsFilter theFilter) {
        this.filter = theFilter;
    }

    // Static bridges to the GSServices instance, for senders that have no services pointer yet.
    protected static GSSettings GetSettings() { return GSServices.GetInstance().GetSettings(); }
    protected static long GetServerTime() { return GSServices.GetInstance().GetServerTime(); }
    protected static Activity GetActivity() { return GSServices.GetInstance().GetActivity(); }
    protected static Stats GetStats() { return GSServices.GetInstance().GetStats(); }
    protected static void OnIncomingBonus(String theKey, String theValue) { GSServices.GetInstance().OnIncomingBonus(theKey, theValue); }
    protected static boolean IsLocalSettingPresent(String theKey) { return GSServices.GetInstance().IsLocalSettingPresent(theKey); }
    protected static String GetLocalSettingString(String theKey, String theDefault) { return GSServices.GetInstance().GetLocalSettingString(theKey, theDefault); }
    protected static void SetSetting(String theKey, String theValue) { GSServices.GetInstance().SetSetting(theKey, theValue); }
}
