/*
 * Gives the "fundamental" flavor its white-label behaviour. Every method except the centre-image
 * size forwards to a newly built default instance from the factory, so this flavor looks and
 * behaves like the default apart from that one percentage.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.content.Intent;

import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;

public final class DEWhiteLabelFundamental extends DEWhiteLabelBase implements DEWhiteLabelInterface {


    public String getDefaultSchoolName()
    {
        // Each forwarding method here builds its own default instance, so no state is carried
        // between calls.
        return DEWhiteLabelFactory.getWhiteLabelDefault().getDefaultSchoolName();
    }

    /**
     * The flavor check also accepts "infantil", so the result depends on the flavor and not on
     * which factory branch built this object. Example: with the "clean" theme under either of
     * those flavors it returns 0.4; any other theme or flavor returns 0.45.
     */
    public double getMainMenuCenterImageSizePercentage(Activity act)
    {
        if (BuildConfig.FLAVOR.equals("infantil") || BuildConfig.FLAVOR.equals("fundamental"))
        {
            // The theme is read from the login data for this activity on every call.
            if(DELogin.getLayoutTheme(act).equals("clean"))
                return 0.4;
        }

        return 0.45;
    }

    public double getMainMenuTopLeftImageSizePercentage(Activity act){
        return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuTopLeftImageSizePercentage(act);
    }
    public double getMainMenuTopRightImageSizePercentage(Activity act){
        return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuTopRightImageSizePercentage(act);
    }
    public double getMainMenuBottomLeftImageSizePercentage(Activity act){
        return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuBottomLeftImageSizePercentage(act);
    }
    public double getMainMenuBottomRightImageSizePercentage(Activity act){
        return DEWhiteLabelFactory.getWhiteLabelDefault().getMainMenuBottomRightImageSizePercentage(act);
    }


    public void setupMainMenu(Activity act, DEMenuUpdates mup)
    {
        DEWhiteLabelFactory.getWhiteLabelDefault().setupMainMenu(act, mup);
    }

    public void setupShortcutMenu(Activity act, DEMenuUpdates mup)
    {
        DEWhiteLabelFactory.getWhiteLabelDefault().setupShortcutMenu(act, mup);
    }

    public void handleMainMenuNotificationUpdate(Activity act, DEMenuUpdates mup)
    {
        DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuNotificationUpdate(act, mup);
    }

    public Intent handleMainMenuClick(Activity act, int id, DEMenuUpdates mup)
    {
        return DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuClick(act, id, mup);
    }

}
