package org.nordemex.NmgSystem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.widget.ArrayAdapter;

/**
 * Provide access to the Android Contact List.
 */
public class NmgContactList
{
    private static final String TAG = "NmgContactList";

    /**
     * Result codes passed as the first argument of NmgDevice.ContactListResultCallback.
     */
    static private int CONTACT_LIST_RESULT_INVALID    = 0;
    static private int CONTACT_LIST_RESULT_DISPLAYING = 1;
    static private int CONTACT_LIST_RESULT_CANCELLED  = 2;
    static private int CONTACT_LIST_RESULT_SELECTED   = 3;

    /**
     * Holds a single CONTACT_LIST_*_SELECTABLE value compared by equality, so values cannot be
     * combined; 0 or any unknown value leads to a cancelled result.
     */
    static private int    selectableFieldFlags   = 0;
    /**
     * Set by Display and used later by ShowContactFields, so Display must run first.
     */
    static private Activity m_hostActivity = null;

    static private int CONTACT_LIST_NONE_SELECTABLE      = 0;
    static private int CONTACT_LIST_EMAIL_SELECTABLE     = 1;
    static private int CONTACT_LIST_TELEPHONE_SELECTABLE = 2;
    static private int CONTACT_LIST_ADDRESS_SELECTABLE   = 3;


    /**
     * Launch contact list activity.
     *
     * @param activity The application that will handle the activity results
     * @param fieldFlags One of the values below as the selectable field:
     *      CONTACT_LIST_EMAIL_SELECTABLE      - Email selectable field
     *      CONTACT_LIST_TELEPHONE_SELECTABLE  - Telephone selectable field
     *      CONTACT_LIST_ADDRESS_SELECTABLE    - Address selectable field
     */
    public static void Display(Activity activity, int fieldFlags)
    {
        // Check the contacts permission before opening the contact list activity.
        if (NmgPermissions.QueryPermission(activity, Manifest.permission.READ_CONTACTS) == false)
        {
            // Without the permission the picker never opens and the caller gets CANCELLED at once.
            NmgDebug.w(TAG, "Display failed: Missing required '" + Manifest.permission.READ_CONTACTS + "' permission.");
            NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0, "");
            return;
        }

        try
        {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            Intent intent = new Intent(Intent.ACTION_PICK, uri);
            // Stored before launching so the result handling knows which field kind to list.
            selectableFieldFlags = fieldFlags;

            // The host activity is kept in a static member so the result handling can reach it.
            m_hostActivity = activity;

            // This request code must match the one checked in HandleEvent.
            activity.startActivityForResult(intent, 56837);
        }
        catch (Exception ex)
        {
            NmgDebug.w(TAG, "Couldn't launch Contact List.", ex);
            NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0, "");
        }
    }


    /**
     * Search selectable contact list fields
     *
     * @param cursor The contact list result
     */
    public static void ShowContactFields(Cursor cursor)
    {
        // The cursor must already sit on a row; HandleEvent calls moveToFirst before this.
        String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));

        Uri uri = null;

        if (selectableFieldFlags == CONTACT_LIST_EMAIL_SELECTABLE)
        {
            uri = Email.CONTENT_URI;
        }
        else if (selectableFieldFlags == CONTACT_LIST_TELEPHONE_SELECTABLE)
        {
            uri = Phone.CONTENT_URI;
        }
        else if (selectableFieldFlags == CONTACT_LIST_ADDRESS_SELECTABLE)
        {
            uri = StructuredPostal.CONTENT_URI;
        }
        else
        {
            NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0, "");
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_hostActivity, NmgSystem.GetAlertDialogThemeResId());
        alertDialog.setTitle(contactName);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(m_hostActivity, android.R.layout.select_dialog_item);

        boolean hasFields=false;
        // CONTACT_ID is the same "contact_id" column in every CommonDataKinds table, so the Phone
        // constant also works for email and postal rows.
        Cursor fieldCursor = m_hostActivity.getContentResolver().query(uri, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

        while (fieldCursor.moveToNext())
        {
            // Phone.NUMBER, Email.ADDRESS and StructuredPostal.FORMATTED_ADDRESS are all the
            // "data1" column, so this reads the value for each kind.
            int column = fieldCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            String data = fieldCursor.getString(column);
            arrayAdapter.add(data);    
            hasFields = true;
        }

        // The adapter keeps its own strings, so closing the cursor here does not empty the list.
        fieldCursor.close();

        if (hasFields == true)
        {
            // Display fields results
            alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0, "");
                        dialog.dismiss();
                    }
                }
            );

            alertDialog.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String field = arrayAdapter.getItem(which);
                        // Reports the chosen field kind with the text; a telephone choice sends
                        // SELECTED (3) with kind 2.
                        NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_SELECTED, selectableFieldFlags, field);
                    }
                }
            );

            alertDialog.show();
        }
        else
        {
            // Forward cancelling of the field subview to the underlying contact list view
            NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0, "");
        }
    }


    /**
     * Handle contact list activity result.
     */
    static public boolean HandleEvent(int event, Activity activity, Intent intent, Bundle bundle, int requestCode, int resultCode)
    {
        boolean handled = false;

        switch (event)
        {
            case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
            {
                // Only the contact picker's request is consumed; other codes return false and
                // reach the default handling.
                if (requestCode == 56837)
                {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        Uri contactData = intent.getData();
                        ContentResolver cr = activity.getContentResolver();
                        Cursor c =  cr.query(contactData, null, null, null, null);

                        // An empty query result is reported as CANCELLED.
                        if (c.moveToFirst())
                        {
                            // Contact list view has been selected, now display the list of fields that can be selected
                            NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_DISPLAYING, 0, "");
                            ShowContactFields(c);
                        }
                        else
                        {
                            // Tell the caller no field has been selected
                            NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0, "");
                        }
                        // ShowContactFields has read the name and id it needs by now.
                        c.close();
                    }
                    else
                    {
                        // Tell the caller no view has been selected
                        NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0, "");
                    }

                    // Any result code for this request counts as handled, including a cancelled
                    // picker.
                    handled = true;
                }

                break;
            }
        }

        return handled;
    }
}
