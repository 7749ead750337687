/*
 * Provides a base screen that the Menu key turns into a bottom popup menu with settings, device
 * manager, logout and exit entries, plus handlers for the header's left and right icons. onKeyUp
 * calls initWindow, which builds the popup once and keeps it in popupWindow. Each row's listener
 * acts by its position and then closes the menu. A language change clears popupWindow so the next
 * Menu press rebuilds it with the new strings. Map and language callbacks are passed to
 * changeListener, which is used without a null check, so subclasses must set it before those
 * callbacks arrive.
 */
package com.bratara.MTSafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.bratara.MTSafe.adapter.MenuAdapter;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.datastructure.MenuInfo;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.SimpleListView;

import java.util.ArrayList;

public class CommonFragmentActivity extends MapFragmentActivity {

    /**
     * Cached popup menu; null means initWindow must build it, which happens on first use and after
     * each language change.
     */
    private PopupWindow popupWindow;
    /**
     * Icons for the menu rows; its length sets the row count in initWindow, and index i pairs with
     * itemName[i] and with case i in getOnMenuItemClickListener, so all three must keep the same
     * order and main_menu needs at least this many strings.
     */
    private final int[] resourcesId = new int[]{R.drawable.function_setting, R.drawable.function_device,
            R.drawable.function_logout, R.drawable.function_exit};
    private String[] itemName;
    private SimpleListView listView;
    private View popupWindow_view;

    /**
     * Registers with the application's activity list as soon as the object is built; onDestroy
     * removes it again.
     */
    public CommonFragmentActivity() {
        SafeApplication.getInstance().addActivity(this);
    }

    /**
     * Returns the action for one menu row: 0 opens system settings, 1 opens the device manager, 2
     * clears the stored auto_login flag and then calls backToLogin, and 3 asks for confirmation
     * and exits only on the positive button.
     */
    private View.OnClickListener getOnMenuItemClickListener(final int position) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (position) {
                    case 0:
                        startActivity(new Intent(getBaseContext(), SystemSettingActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(getBaseContext(), DeviceManagerActivity.class));
                        break;
                    case 2:
                        SettingTools setting = new SettingTools(getBaseContext());
                        setting.setBooleanShared("auto_login", false);

                        SafeApplication.getInstance().backToLogin(CommonFragmentActivity.this);
                        break;
                    case 3:
                        android.app.AlertDialog.Builder builer = new android.app.AlertDialog.Builder(CommonFragmentActivity.this);
                        builer.setTitle(getResources().getString(R.string.sure_exit));
                        builer.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SafeApplication.getInstance().exit();
                            }
                        });
                        builer.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builer.show();
                        break;
                }
                // Runs for every position, including 3, so the menu closes while the confirmation
                // dialog stays up.
                popupWindow.dismiss();
            }
        };
    }

    public interface MapFragmentListener {
        public void afterChangeMap();
        public void afterChangeLanguage();
    }

    protected MapFragmentListener changeListener;

    @Override
    public void doAfterChangeMap() {
        changeListener.afterChangeMap();
    }

    @Override
    public void doAfterChangeLanguage() {
        changeListener.afterChangeLanguage();
        // Dropping the cached popup makes the next initWindow rebuild it with the menu strings of
        // the new language.
        popupWindow = null;
    }

    protected void initWindow() {
        // Read on every call but used only when the popup is rebuilt below.
        itemName = getResources().getStringArray(R.array.main_menu);

        if (popupWindow == null) {
            popupWindow_view = getLayoutInflater().inflate(R.layout.activity_menu_main, null, false);
            listView = (SimpleListView) popupWindow_view.findViewById(R.id.mainmenu_listview);
            ArrayList<MenuInfo> menuitems = new ArrayList<>();
            for (int i = 0; i < resourcesId.length; i++) {
                menuitems.add(new MenuInfo(resourcesId[i], itemName[i], getOnMenuItemClickListener(i)));
            }
            listView.setAdapter(new MenuAdapter(menuitems, this));
            // A row tap also closes the menu here; the row's own action comes from the listener
            // stored in its MenuInfo.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popupWindow.dismiss();
                }
            });

            listView.setFocusable(true);
            popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setAnimationStyle(R.style.dialog_animation);
            // This overrides the focusable flag passed to the constructor, so key events stay with
            // the activity and onKeyDown can close the menu on Back.
            popupWindow.setFocusable(false);
            // Together with the background drawable set above, this lets touches outside the popup
            // reach it.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // An outside touch closes the menu; both branches return false, so the popup's
                    // default handling still runs.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupWindow.dismiss();
                        return false;
                    }
                    return false;
                }
            });
            popupWindow.update();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SafeApplication.getInstance().removeActivity(this);
    }

    /**
     * 初始化头部Layout 左边的内容
     */
    protected void initLeftIcon() {
        // Relies on getMainContentView, so this must be called after a layout containing
        // common_layout has been set; the left icon simply finishes this screen.
        CommonLinearLayout mainCommonLayout = getMainContentView();
        mainCommonLayout.setOnLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonFragmentActivity.this.finish();
            }
        });
    }

    /**
     * 初始化头部Layout 右边的内容
     */
    protected void initFunctionIcon() {
        // The right header icon opens system settings, the same screen as menu row 0.
        CommonLinearLayout mainCommonLayout = getMainContentView();
        mainCommonLayout.setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getBaseContext(), SystemSettingActivity.class));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open popup menu. Otherwise Back returns true, which the screens read
        // as theirs to handle; every other key goes on to the system (volume and the like).
        if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return false;
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Builds the popup if needed, then shows it at the bottom of the decor view;
            // super.onKeyUp still runs afterwards.
            initWindow();
            popupWindow.showAtLocation(getWindow().getDecorView(), android.view.Gravity.BOTTOM, 0, 0);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 获取主Layout的内容View
     */
    protected CommonLinearLayout getMainContentView() {
        // findViewById returns null when the current layout lacks common_layout, so callers need a
        // layout that contains it.
        return (CommonLinearLayout) findViewById(R.id.common_layout);
    }
}
