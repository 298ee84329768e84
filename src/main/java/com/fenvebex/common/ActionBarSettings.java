/*
 * Plain settings holder describing one action bar: left button, title, subtitle, right buttons,
 * online icon and the listeners for title and button presses. The constructors taking an option
 * fill it from a preset, while the no-argument one leaves every field at its default for the
 * caller to set directly.
 */
package com.fenvebex.common;

import java.util.ArrayList;

public class ActionBarSettings {
    public interface ActionBarTitlePressListener {
        void onActionBarTitlePressed();
    }

    public interface ActionBarButtonPressListener {
        void onActionBarButtonPressed(ActionBarButton BUTTON);
    }

    public ActionBarTitlePressListener _ActionBarTitlePressListener = null;
    public ActionBarButtonPressListener _ActionBarButtonPressListener = null;

    public ActionBarButton LeftButton = ActionBarButton.NONE;
    public String Title = null;
    public String SubTitle = null;
    /**
     * Each instance starts with its own empty list, so the preset constructors add to a fresh
     * list.
     */
    public ArrayList<ActionBarButton> RightButtons = new ArrayList<ActionBarButton>();
    public boolean OnlineIconVisible = false;
    public int OnlineIconRes = 0;

    public enum ActionBarSetting {CUSTOM, DEFAULT, BACK}

    public enum ActionBarButton {BACK, SLIDEMENU, SLIDECHAT, PROGRESS, TRASH, VIEWMODE, RESET, GPS, FLIP, ADD, PREVIOUSIMAGES, SAVE, REFRESH, NONE, REPORT, HIGHLIGHTS, PROFILE}

    public void setActionBarTitlePressListener(ActionBarTitlePressListener title) {
        _ActionBarTitlePressListener = title;
    }

    public void setActionBarButtonPressListener(ActionBarButtonPressListener leftbtn) {
        _ActionBarButtonPressListener = leftbtn;
    }

    public ActionBarSettings() {
    }

    /**
     * DEFAULT gives a slide-menu button on the left and a slide-chat button on the right; BACK
     * gives only a back button. CUSTOM matches no case, so the title passed in is ignored and the
     * left button stays NONE.
     */
    public ActionBarSettings(ActionBarSetting OPTION, String STRTITLE) {
        switch (OPTION) {
            case DEFAULT:
                this.LeftButton = ActionBarButton.SLIDEMENU;
                this.Title = STRTITLE;
                this.RightButtons.add(ActionBarButton.SLIDECHAT);
                break;
            case BACK:
                this.LeftButton = ActionBarButton.BACK;
                this.Title = STRTITLE;
                break;
        }
    }

    public ActionBarSettings(ActionBarSetting OPTION, String STRTITLE, String STRSUBTITLE) {
        switch (OPTION) {
            case DEFAULT:
                this.LeftButton = ActionBarButton.SLIDEMENU;
                this.Title = STRTITLE;
                this.SubTitle = STRSUBTITLE;
                this.RightButtons.add(ActionBarButton.SLIDECHAT);
                break;
            case BACK:
                this.LeftButton = ActionBarButton.BACK;
                this.Title = STRTITLE;
                this.SubTitle = STRSUBTITLE;
                break;
        }
    }


}
