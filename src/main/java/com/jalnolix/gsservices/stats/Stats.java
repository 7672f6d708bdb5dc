package com.jalnolix.gsservices.stats;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every stats call on to each registered sender, adding the current user id and connection
 * type. Senders are created when the settings activate them ("a" entries).
 */
public class Stats {
    public static final String SENDER_FIREBASE = "firebase";
    public static final String SENDER_AWS = "aws";

    private final GSServices services;
    private final List<StatsSender> senders = new CopyOnWriteArrayList<>();

    public Stats(GSServices theServices) {
        this.services = theServices;
    }

    private String uid() {
        return this.services.GetUser().GetUserID();
    }

    private int conn() {
        return this.services.GetConnectionType();
    }

    /**
     * Creates the sender named by an analytics entry of the settings, once.
     */
    public void OnAnalyticsActive(String theID, JSONObject theData) {
        if (GetSender(theID) != null) {
            GSLogger.d("Stats: analytics " + theID + " is already active");
            return;
        }

        if (!theID.equals(SENDER_FIREBASE)) {
            GSLogger.w("Stats: unknown analytics: " + theID);
            return;
        }

        AddSender(new FirebaseStatsSender(this.services));
        GSLogger.d("Stats: analytics activated: " + theID);
    }

    public void AddSender(StatsSender theSender) {
        this.senders.add(theSender);
        theSender.OnInit(uid(), this.services.GetUser().GetAFID(), conn(), this.services.GetSDKVersion());
    }

    public StatsSender GetSender(String theID) {
        for (StatsSender sender : this.senders) {
            if (sender.GetID().equals(theID))
                return sender;
        }

        return null;
    }

    public void SendEvent(AdsEvent theEvent) {
        for (StatsSender sender : this.senders)
            sender.SendEventFiltered(uid(), theEvent);
    }

    public void SendEventLegacy(AdsEvent theEvent) {
        SendEvent(theEvent);
    }

    /**
     * Sends to the named senders only; unknown names are skipped.
     */
    public void SendEventTo(AdsEvent theEvent, String[] theSenderIDs) {
        for (String id : theSenderIDs) {
            StatsSender sender = GetSender(id.trim());

            if (sender != null)
                sender.SendEventFiltered(uid(), theEvent);
            else
                GSLogger.w("Stats: SendEventTo: no sender " + id);
        }
    }

    public void OnSettingsUpdated() {
        for (StatsSender sender : this.senders)
            sender.OnSettingsUpdated();
    }

    public void OnPause() {
        for (StatsSender sender : this.senders) {
            sender.OnPause(conn());
            sender.Flush();
        }
    }

    public void OnResume() {
        for (StatsSender sender : this.senders)
            sender.OnResume(conn());
    }

    public void OnAuctionStarted(String theSlotID, String theType, String theBiddersCSV) {
        for (StatsSender sender : this.senders)
            sender.OnAuctionStarted(uid(), conn(), theSlotID, theType, theBiddersCSV);
    }

    public void OnAuctionCompleted(String theSlotID, String theType, String theBiddersCSV, String theWinner, float theTime) {
        for (StatsSender sender : this.senders)
            sender.OnAuctionCompleted(uid(), conn(), theSlotID, theType, theBiddersCSV, theWinner, theTime);
    }

    public void OnAuctionTimedout(String theSlotID, String theType, String theTimedOutCSV) {
        for (StatsSender sender : this.senders)
            sender.OnAuctionTimedout(uid(), conn(), theSlotID, theType, theTimedOutCSV);
    }

    public void OnAuctionFailed(String theSlotID, String theType, String theBiddersCSV) {
        for (StatsSender sender : this.senders)
            sender.OnAuctionFailed(uid(), conn(), theSlotID, theType, theBiddersCSV);
    }

    public void OnBidderFailed(String theSlotID, String theBidder, String theReason) {
        for (StatsSender sender : this.senders)
            sender.OnBidderFailed(uid(), conn(), theSlotID, theBidder, theReason);
    }

    public void OnRequestVideo(String theSlotID, String theBidder, AdsRequestPersonalizedEnum thePersonalized) {
        for (StatsSender sender : this.senders)
            sender.OnRequestVideo(uid(), conn(), theSlotID, theBidder, thePersonalized);
    }

    public void OnRequestVideoCompleted(String theSlotID, String theBidder, String theAdID, String theFID, AdsRequestPersonalizedEnum thePersonalized) {
        for (StatsSender sender : this.senders)
            sender.OnRequestVideoCompleted(uid(), conn(), theSlotID, theBidder, theAdID, theFID, thePersonalized);
    }

    public void OnRequestVideoFailed(String theSlotID, String theBidder, String theReason, String theAdID, String theFID, AdsRequestPersonalizedEnum thePersonalized) {
        for (StatsSender sender : this.senders)
            sender.OnRequestVideoFailed(uid(), conn(), theSlotID, theBidder, theReason, theAdID, theFID, thePersonalized);
    }

    public void OnVideoStarted(String theGameSlotID, String theSlotID, String theBidder, String theAdID, String theFID, String thePlacementID) {
        for (StatsSender sender : this.senders)
            sender.OnVideoStarted(uid(), conn(), theGameSlotID, theSlotID, theBidder, theAdID, theFID, thePlacementID);
    }

    public void OnVideoFinished(String theGameSlotID, String theSlotID, String theBidder, boolean theSuccess, boolean theClicked, String theAdID, String theFID, String theImpID, String theSubnetwork) {
        for (StatsSender sender : this.senders)
            sender.OnVideoFinished(uid(), conn(), theGameSlotID, theSlotID, theBidder, theSuccess, theClicked, theAdID, theFID, theImpID, theSubnetwork);
    }

    public void OnSlotOnScreen(String theGameSlotID, String theSlotID, String theBidder, boolean theCanShow, boolean theQualify, boolean thePrepared) {
        for (StatsSender sender : this.senders)
            sender.OnSlotOnScreen(uid(), conn(), theGameSlotID, theSlotID, theBidder, theCanShow, theQualify, thePrepared);
    }

    public void OnImpressionConfirm(String theImpressionID, String theCustom0, String theCustom1, String theCustom2, int theState) {
        for (StatsSender sender : this.senders)
            sender.OnImpressionConfirm(uid(), conn(), theImpressionID, theCustom0, theCustom1, theCustom2, theState);
    }

    public void OnInsentiveShown(String theAdID, String theFID) {
        for (StatsSender sender : this.senders)
            sender.OnInsentiveShown(uid(), conn(), theAdID, theFID);
    }

    public void OnPrerollPlayed(String thePrerollName) {
        for (StatsSender sender : this.senders)
            sender.OnPrerollPlayed(uid(), conn(), thePrerollName);
    }

    public void OnItemUsed(String theGameSlotID) {
        for (StatsSender sender : this.senders)
            sender.OnItemUsed(uid(), conn(), theGameSlotID);
    }

    public void OnInitAds(String thePoolsHash) {
        for (StatsSender sender : this.senders)
            sender.OnInitAds(conn(), thePoolsHash);
    }

    public void OnLogGIResult(int theIap, int theOrganic, int theDays, int theCents, int theWon, int theLostReason) {
        for (StatsSender sender : this.senders)
            sender.OnLogGIResult(conn(), theIap, theOrganic, theDays, theCents, theWon, theLostReason);
    }

    public void OnPurchase(String thePurchaseData, String theSignature, String thePrice, String theCurrency, String theSKU, int theAmount, boolean theValidated, boolean theSandbox) {
        for (StatsSender sender : this.senders)
            sender.OnPurchase(uid(), thePurchaseData, theSignature, thePrice, theCurrency, theSKU, theAmount, theValidated, theSandbox);
    }
}
