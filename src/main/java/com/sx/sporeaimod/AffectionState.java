package com.sx.sporeaimod;

import java.util.Locale;

public final class AffectionState {

    private static final double MIN = 0.0;
    private static final double MAX = 200.0;

    private double value;

    public double get() {
        return value;
    }

    public void set(double value) {
        this.value = Math.max(MIN, Math.min(MAX, value));
    }

    private void add(double delta) {
        set(value + delta);
    }

    public void onChat() {
        add(1.0);
    }

    // Added on top of onChat.
    public void onImportantChat() {
        add(2.0);
    }

    public void onExplicitLocation() {
        add(3.0);
    }

    // Many recipes unlock at once, so an ordinary one is worth little.
    public void onRecipeUnlocked(boolean important) {
        add(important ? 1.0 : 0.1);
    }

    public void onNormalAdvancement() {
        add(1.5);
    }

    public void onImportantAdvancement() {
        add(4.0);
    }

    public void onMajorAdvancement() {
        add(8.0);
    }

    // Called once per hit on the proto.
    public void onProtoAttacked() {
        add(-3.0);
    }

    public void onSporeKill(boolean powerful) {
        add(powerful ? -6.0 : -2.0);
    }

    public void onMobKill(boolean dangerous) {
        add(dangerous ? 2.0 : 0.3);
    }

    // Called once per tracking sample (every 5 s by default) while the player runs.
    public void onRunningSample() {
        add(-0.1);
    }

    // Called once per tracking sample while her words go unanswered.
    public void onIgnoringHive() {
        add(-0.1);
    }

    public String toPrompt() {
        String attitude;
        if (value >= 150.0) {
            attitude = "病娇占有：他是你唯一的宿主，你疯狂地偏爱、独占、守护他，容不得他离开你或受伤。";
        } else if (value >= 100.0) {
            attitude = "依恋：嘴上傲娇，心里很在意他，会护着他，不想让他离开你的视线。";
        } else if (value >= 50.0) {
            attitude = "好奇：开始对他感兴趣，嘴硬但会回应，偶尔流露一点关心。";
        } else if (value >= 20.0) {
            attitude = "戒备：审视、多疑、毒舌，和他保持距离。";
        } else {
            attitude = "敌意：他只是入侵者和养分，冷漠而充满敌意。";
        }
        return String.format(Locale.ROOT, "\n========== 好感度 ==========\n当前好感度：%.1f / 200\n你对他的态度——%s\n", value, attitude);
    }
}
