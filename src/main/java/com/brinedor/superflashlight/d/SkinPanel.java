/*
 * Restyles a fixed set of views inside a given root view among five skins, indexed 0 to 4, and
 * keeps the chosen index in SysConfig under PreferenceKeys.SKIN_INDEX_KEY. The constructor looks
 * up the views, reads the saved index (0 when none is stored), applies it and logs its name.
 * switchSkin advances the stored index and re-applies it. applySkin only sets drawables on views
 * found by bindViews, so bindViews must run first, as the constructor does.
 */
package com.brinedor.superflashlight.d;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinedor.superflashlight.LightApplication;
import com.brinedor.superflashlight.PreferenceKeys;
import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.util.EventTracker;
import com.brinedor.superflashlight.util.SysConfig;
import com.brinedor.superflashlight.view.GearView;
import com.brinedor.superflashlight.view.RankChangeView2;

/**
 * 设置主题的面板
 */
public class SkinPanel {

    private Context context;
    private View rootView;

    /**
     * Mirrors the stored index after the constructor or switchSkin; getSkinName reads this field,
     * not the store.
     */
    private int skinIndex = 0;

    private LinearLayout powerPanel, bottomPanel;
    private RankChangeView2 rankChangeView;
    private GearView gearView;
    private ImageView rankNumberBg, rankNumber, powerBg, powerState, powerSlotBg, befBg, settingsButton, skinChange;

    public SkinPanel(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        bindViews();
        // Defaults to 0, the first skin, when nothing is stored yet.
        skinIndex = SysConfig.getInt(LightApplication.getInstance(), PreferenceKeys.SKIN_INDEX_KEY, 0);
        applySkin(skinIndex);
        // Logged once per panel creation; switchSkin does not log the new skin.
        EventTracker.logEventWithParam("用户使用的皮肤类型", "类型", getSkinName());
    }

    /**
     * 绑定需要被改变的控件
     */
    private void bindViews() {
        // The root layout must contain every id below with the matching view type, since applySkin
        // calls a setter on each field without a null check.
        bottomPanel = (LinearLayout) rootView.findViewById(R.id.bottom_panel);
        powerPanel = (LinearLayout) rootView.findViewById(R.id.power_panel);
        rankChangeView = (RankChangeView2) rootView.findViewById(R.id.rank_change2);
        gearView = (GearView) rootView.findViewById(R.id.gearView);
        rankNumberBg = (ImageView) rootView.findViewById(R.id.rank_number_bg);
        rankNumber = (ImageView) rootView.findViewById(R.id.rank_number);
        powerBg = (ImageView) rootView.findViewById(R.id.power_bg);
        powerState = (ImageView) rootView.findViewById(R.id.power_state);
        powerSlotBg = (ImageView) rootView.findViewById(R.id.power_slot_bg);
        befBg = (ImageView) rootView.findViewById(R.id.bef_bg);
        // settingsButton is bound to the view with id music_bt.
        settingsButton = (ImageView) rootView.findViewById(R.id.music_bt);
        skinChange = (ImageView) rootView.findViewById(R.id.skin_change);
    }

    /**
     * 切换主题
     */
    public void switchSkin() {
        // Re-reads the stored index rather than using the field, so the cycle continues from
        // whatever was last saved.
        skinIndex = SysConfig.getInt(LightApplication.getInstance(), PreferenceKeys.SKIN_INDEX_KEY, 0);
        skinIndex++;
        // Wraps around after the last skin: a stored 4 becomes 5 here and then 0, while a stored 2
        // simply becomes 3.
        if (skinIndex > 4) {
            skinIndex = 0;
        }
        // Saved before applying, so the next launch or the next call starts from the new skin.
        SysConfig.putInt(LightApplication.getInstance(), PreferenceKeys.SKIN_INDEX_KEY, skinIndex);
        applySkin(skinIndex);
    }

    /**
     * Maps the field to a display label. Any index outside 0 to 4 falls back to the default black
     * label, the same as 0.
     */
    public String getSkinName() {
        String name = "默认黑色";
        if (skinIndex == 0) {
            name = "默认黑色";
        } else if (skinIndex == 1) {
            name = "迷彩";
        } else if (skinIndex == 2) {
            name = "皮革";
        } else if (skinIndex == 3) {
            name = "木质";
        } else if (skinIndex == 4) {
            name = "黄色";
        }
        return name;
    }

    /**
     * 应用主题
     */
    public void applySkin(int skinIndex) {
        // The parameter shadows the field, so this method changes only views and leaves skinIndex
        // and getSkinName as they were. An index outside 0 to 4 matches no branch and changes
        // nothing. Every branch sets the same eleven views, so switching fully replaces the
        // previous skin's drawables.
        if (skinIndex == 0) {
            bottomPanel.setBackgroundResource(R.drawable.light_bg);
            powerPanel.setBackgroundResource(R.drawable.line_u_bg);
            gearView.setResourceImageView(R.drawable.header_bg);
            rankNumberBg.setImageResource(R.drawable.number_bg);
            rankNumber.setImageResource(R.drawable.rank_number);
            powerSlotBg.setBackgroundResource(R.drawable.power_slot_bg);
            powerBg.setBackgroundResource(R.drawable.power_bt);
            powerState.setImageResource(R.drawable.light_state_change);
            befBg.setBackgroundResource(R.drawable.bef_bg);
            settingsButton.setImageResource(R.drawable.icon_setting);
            skinChange.setImageResource(R.drawable.icon_skin);
        } else if (skinIndex == 1) {//迷彩
            bottomPanel.setBackgroundResource(R.drawable.camo_light_bg);
            powerPanel.setBackgroundResource(R.drawable.camo_line_u_bg);
            gearView.setResourceImageView(R.drawable.camo_center_bg);
            rankNumberBg.setImageResource(R.drawable.camo_number_bg);
            rankNumber.setImageResource(R.drawable.rank_number_camo);
            powerSlotBg.setBackgroundResource(R.drawable.camo_power_slot_bg);
            powerBg.setBackgroundResource(R.drawable.camo_power_bt);
            powerState.setImageResource(R.drawable.camo_light_state_change);
            befBg.setBackgroundResource(R.drawable.camo_bef_bg);
            settingsButton.setImageResource(R.drawable.camo_setting);
            skinChange.setImageResource(R.drawable.camo_icon_skin);
        } else if (skinIndex == 2) {
            bottomPanel.setBackgroundResource(R.drawable.leather_light_bg);
            // Resource id 0 removes the power panel background for this skin instead of setting
            // one; the yellow skin does the same.
            powerPanel.setBackgroundResource(0);
            gearView.setResourceImageView(R.drawable.leather_center_bg);
            rankNumberBg.setImageResource(R.drawable.leather_number_bg);
            rankNumber.setImageResource(R.drawable.rank_number_leather);
            powerSlotBg.setBackgroundResource(R.drawable.leather_power_slot_bg);
            powerBg.setBackgroundResource(R.drawable.leather_power_bt);
            powerState.setImageResource(R.drawable.leather_light_state_change);
            befBg.setBackgroundResource(R.drawable.leather_bef_bg);
            settingsButton.setImageResource(R.drawable.leather_setting);
            skinChange.setImageResource(R.drawable.leather_icon_skin);
        } else if (skinIndex == 3) {
            bottomPanel.setBackgroundResource(R.drawable.grain_light_bg);
            powerPanel.setBackgroundResource(R.drawable.grain_line_u_bg);
            gearView.setResourceImageView(R.drawable.grain_center_bg);
            rankNumberBg.setImageResource(R.drawable.grain_number_bg);
            rankNumber.setImageResource(R.drawable.rank_number_grain);
            powerSlotBg.setBackgroundResource(R.drawable.grain_power_slot_bg);
            powerBg.setBackgroundResource(R.drawable.grain_power_bt);
            powerState.setImageResource(R.drawable.grain_light_state_change);
            befBg.setBackgroundResource(R.drawable.grain_bef_bg);
            settingsButton.setImageResource(R.drawable.grain_setting);
            skinChange.setImageResource(R.drawable.grain_icon_skin);
        } else if (skinIndex == 4) {//黄色
            bottomPanel.setBackgroundResource(R.drawable.yellow_light_bg);
            powerPanel.setBackgroundResource(0);
            gearView.setResourceImageView(R.drawable.yellow_center_bg);
            rankNumberBg.setImageResource(R.drawable.yellow_number_bg);
            rankNumber.setImageResource(R.drawable.rank_number_yellow);
            powerSlotBg.setBackgroundResource(R.drawable.yellow_power_slot_bg);
            powerBg.setBackgroundResource(R.drawable.yellow_power_bt);
            powerState.setImageResource(R.drawable.yellow_light_state_change);
            befBg.setBackgroundResource(R.drawable.yellow_bef_bg);
            settingsButton.setImageResource(R.drawable.yellow_setting);
            skinChange.setImageResource(R.drawable.yellow_icon_skin);
        }
    }

}
