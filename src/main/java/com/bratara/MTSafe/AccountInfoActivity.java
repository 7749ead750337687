/*
 * Shows the current user's account, name, phone, address and email, and opens an editor screen
 * when one of those rows is tapped. initAllComponent binds the views, makes this activity the
 * click listener of every row and fills the labels from SafeApplication's current UserInfo.
 * onClick turns the tapped row into a field key and starts UpdatedFieldActivity with it, or starts
 * SetPasswordActivity for the password row. onActivityResult takes the returned field and value
 * and updates both the label and userInfo. A language change reruns the whole setup through
 * initFirst.
 */
package com.bratara.MTSafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratara.MTSafe.datastructure.UserInfo;

public class AccountInfoActivity extends CommonActivity implements View.OnClickListener
{

    /**
     * Comes from getCurrentUserInfo in initAllComponent. It is passed to both editor screens, and
     * onActivityResult writes the returned values into it.
     */
    private UserInfo userInfo;

    private TextView tvUserAccount;
    private TextView tvUserName;
    private TextView tvUserPhone;
    private TextView tvUserAddress;
    private TextView tvUserEmail;

    private LinearLayout llUserAccount;
    private LinearLayout llUserName;
    private LinearLayout llUserPhone;
    private LinearLayout llUserAddress;
    private LinearLayout llUserEmail;
    private LinearLayout llUserPassword;

    /**
     * Because this calls super.onCreate and setContentView, running it again rebuilds the layout
     * and looks up every view afresh. The language listener relies on that, reusing the
     * savedInstanceState that onCreate captured.
     */
    private void initFirst(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        initAllComponent();
    }

    public void onCreate(final Bundle savedInstanceState)
    {
        initFirst(savedInstanceState);

        // When afterChangeLanguage fires, the screen is rebuilt through initFirst so every string
        // resource is loaded again in the new language.
        changeLanguageListener=new SystemSettingActivity.ChangeLanguageListener()
        {
            @Override
            public void afterChangeLanguage()
            {
                initFirst(savedInstanceState);
            }
        };
    }

    private void initAllComponent()
    {
        initLeftIcon();
        userInfo = SafeApplication.getInstance().getCurrentUserInfo();

        tvUserAccount = (TextView) findViewById(R.id.txt_account);
        tvUserName = (TextView) findViewById(R.id.txt_name);
        tvUserPhone = (TextView) findViewById(R.id.txt_phoneno);
        tvUserAddress = (TextView) findViewById(R.id.txt_address);
        tvUserEmail = (TextView) findViewById(R.id.txt_email);

        llUserAccount = (LinearLayout) findViewById(R.id.ly_account);
        llUserName = (LinearLayout) findViewById(R.id.ly_name);
        llUserPhone = (LinearLayout) findViewById(R.id.ly_phone);
        llUserAddress = (LinearLayout) findViewById(R.id.ly_address);
        llUserEmail = (LinearLayout) findViewById(R.id.ly_email);
        llUserPassword = (LinearLayout) findViewById(R.id.ly_password);

        llUserAccount.setOnClickListener(this);
        llUserName.setOnClickListener(this);
        llUserPhone.setOnClickListener(this);
        llUserAddress.setOnClickListener(this);
        llUserEmail.setOnClickListener(this);
        llUserPassword.setOnClickListener(this);

        // The labels are filled from a second getCurrentUserInfo() call, not from the userInfo
        // field assigned above.
        setValueToComponent(SafeApplication.getInstance().getCurrentUserInfo());
    }

    private void setValueToComponent(UserInfo userInfo)
    {
        // Once a second account exists, the account row shows it in gray and is disabled, so
        // onClick can no longer open the editor for it. When the value is empty, the label keeps
        // its layout text and the row stays clickable.
        if (!userInfo.User_Second_Account.equals(""))
        {
            tvUserAccount.setText(userInfo.User_Second_Account);
            tvUserAccount.setTextColor(getResources().getColor(R.color.gray));
            llUserAccount.setEnabled(false);
        }
        tvUserName.setText(userInfo.Name);
        tvUserAddress.setText(userInfo.Address);
        tvUserPhone.setText(userInfo.Telephone);
        tvUserEmail.setText(userInfo.Email);
    }

    @Override
    public void onClick(View v)
    {
        // tg stays empty only for an id outside the cases below. All six rows registered in
        // initAllComponent match one of them.
        String tg = "";
        switch (v.getId())
        {
            case R.id.ly_account:
                tg = "user_account";
                break;
            case R.id.ly_name:
                tg = "user_name";
                break;
            case R.id.ly_email:
                tg = "user_email";
                break;
            case R.id.ly_phone:
                tg = "user_phone";
                break;
            case R.id.ly_address:
                tg = "user_address";
                break;
            // The early return keeps the generic editor intent below from also starting. No case
            // in onActivityResult handles SetPasswordActivity.REQUEST_CODE, so its result never
            // changes this screen.
            case R.id.ly_password:
                Intent password = new Intent(AccountInfoActivity.this, SetPasswordActivity.class);
                password.putExtra("type", "user");
                password.putExtra("userInfo", userInfo);
                startActivityForResult(password, SetPasswordActivity.REQUEST_CODE);
                return;
        }

        Intent intent = new Intent(AccountInfoActivity.this, UpdatedFieldActivity.class);
        // The key must match the strings compared in onActivityResult. For example, tapping
        // ly_phone sends "user_phone", and a returned "user_phone" updates tvUserPhone and
        // Telephone.
        intent.putExtra("field", tg);
        intent.putExtra("type", "user");
        intent.putExtra("userInfo", userInfo);
        startActivityForResult(intent, UpdatedFieldActivity.REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK is applied, so a cancelled edit leaves the labels and userInfo as they
        // were. A field key that matches no branch is ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case UpdatedFieldActivity.REQUEST_CODE:
                    String field = data.getStringExtra("field");
                    String value = data.getStringExtra("value");
                    if (field.equals("user_name"))
                    {
                        tvUserName.setText(value);
                        userInfo.Name = value;
                    }
                    else if (field.equals("user_account"))
                    {
                        tvUserAccount.setText(value);
                        userInfo.User_Second_Account = value;
                    }
                    else if (field.equals("user_phone"))
                    {
                        tvUserPhone.setText(value);
                        userInfo.Telephone = value;
                    }
                    else if (field.equals("user_address"))
                    {
                        tvUserAddress.setText(value);
                        userInfo.Address = value;
                    }
                    else if (field.equals("user_email"))
                    {
                        tvUserEmail.setText(value);
                        userInfo.Email = value;
                    }
                    break;
            }
        }
    }
}
