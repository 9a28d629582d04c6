/*
 * Reading screen in the PSM container that uses a custom toolbar and names the ids of its title
 * and logo views for the container. On creation it sets the contact icon from the contact parsed
 * out of the "json_contact" extra.
 */
package de.velverex.messenger.app;

import android.os.Bundle;

import de.elvivio.json.JsonUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.model.Contact;

public class ReadMessageActivity extends PSMContainerActivity {

	protected static final String EXTRA_MESSAGE = "json_message";
	protected static final String EXTRA_RIGHTS = "json_rights";

	@Override
	protected int getToolbarId() {
		return R.id.customToolbar;
	}

	@Override
	public int getCustomToolbarTitleResId() {
		return R.id.actionbar_title;
	}

    @Override
    public int getCustomToolbarLogoResId() {
        return R.id.toolbar_logo;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Contact contact = JsonUtils.readFromContent(getIntent().getStringExtra("json_contact"), Contact.class);
		PSMActivityHelper.setContactIcon(this, contact);
	}
}
