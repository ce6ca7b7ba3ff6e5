/*
 * Shows the account layout with the shared navigation toolbar and wires two buttons, one opening
 * ConfigurationActivity and one opening UsersActivity; it keeps no state of its own.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/*
*  Account screen leading to settings and users.
* */
public class AccountActivity extends Inheritance {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initNavigationToolBar();

        // Both ids must exist in activity_account, since findViewById returns null for a missing
        // id and the setOnClickListener calls below would then throw.
        Button configurationButton = findViewById(R.id.configurationButton);
        Button usersButton = findViewById(R.id.usersButton);

        configurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AccountActivity.this, ConfigurationActivity.class));
            }
        });
        usersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AccountActivity.this, UsersActivity.class));
            }
        });
    }

    @Override
    String activityName() {
        return "account";
    }
}
