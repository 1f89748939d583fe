/*
 * Shows one image for a post passed in the fragment arguments under "itemPots", and opens
 * GaleryActivity when the image is tapped. The image file name is the last path segment of the
 * post's guid. A file with that name already in app storage is shown directly. Otherwise the image
 * is downloaded on a background thread, but only when the host is one of three detail activities
 * and reports a connection. Every failure path, and a missing post, ends in the ic_photo
 * placeholder.
 */
package com.calrito.viualcora.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.DetailMuseumActivity;
import com.calrito.viualcora.activity.DetailPointsInterestActivity;
import com.calrito.viualcora.activity.DetailRoutesActivity;
import com.calrito.viualcora.activity.GaleryActivity;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;

import java.net.URL;
import java.util.Date;

public class FragmentGalery extends Fragment{

    /**
     * Localized resources from LocaleHelper, used for the log tag, the developer flag and the
     * connection error text.
     */
    private Resources resources;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_diseno, container, false);

        //Get the same context depending on the language selected in Configuration
        Context newContext = LocaleHelper.onAttach(getActivity());
        resources = newContext.getResources();

        // A single Functions instance is shared by the click handler and the image loading paths,
        // including the background download.
        final Functions newFunctions = new Functions(getActivity());

        //Init the elements
        final ImageView imageItem = rootView.findViewById(R.id.imageViewBackground);

        //Get object from arguments
        final PostItem currentItem = getArguments().getParcelable("itemPots");

        if(currentItem != null) {

            if( imageItem != null) {
                imageItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            // Builds an EventItem from the post so GaleryActivity can read it
                            // under "eventShowDetail"; the current time fills the date argument.
                            EventItem currentEventG = new EventItem(currentItem.getIdItem(), currentItem.getTitle(), currentItem.getContent(), new Date(), currentItem.getGuid());
                            //Intent to detail galery
                            Intent newGalery = new Intent(getContext(), GaleryActivity.class);
                            newGalery.putExtra("eventShowDetail", currentEventG);
                            startActivity(newGalery);
                        }catch (Exception e){
                            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                                Log.e(resources.getString(R.string.TAG), "(onClick): " + e.getMessage());
                            }
                         }
                    }
                });
            }

            //Load image
            try {

                // Example: a guid ending "a/b/pic.jpg" gives "pic.jpg". Files are matched by name
                // only, so two guids ending in the same name share one stored file.
                if (currentItem.getGuid() != null && newFunctions.containValidURL(currentItem.getGuid())) {

                    //Get file name from URL
                    final String nameGuidImg = currentItem.getGuid().substring(currentItem.getGuid().lastIndexOf('/') + 1,
                            currentItem.getGuid().length());

                    // A stored copy is shown without any network access.
                    if (newFunctions.fileExits(newFunctions.getPathStoreFilesApp(), nameGuidImg)) {

                        //Set image
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                newFunctions.loadImagePath(imageItem,
                                        newFunctions.getPathStoreFilesApp(), nameGuidImg, false);
                            }
                        });

                    } else if (newFunctions.containValidURLIMG(currentItem.getGuid())) {

                        // Exact class comparisons are used, so any other host, including a
                        // subclass of these three, falls through to the connection error path.
                        if ((getActivity().getClass() == DetailPointsInterestActivity.class && ((DetailPointsInterestActivity) getActivity()).getNetworkReceiver().haveConnection()) ||
                                (getActivity().getClass() == DetailRoutesActivity.class && ((DetailRoutesActivity) getActivity()).getNetworkReceiver().haveConnection()) ||
                                (getActivity().getClass() == DetailMuseumActivity.class && ((DetailMuseumActivity) getActivity()).getNetworkReceiver().haveConnection())) {

                            //URL VALID TO DOWNLOAD IMG
                            final URL urlToDownload = new URL(currentItem.getGuid());

                            // The download runs off the UI thread; the image view is only touched
                            // inside runOnUiThread of the activity taken here, as the fragment may
                            // be detached by the time the download ends.
                            final Activity activity = getActivity();
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        //Download IMG
                                        int resdownload = newFunctions.downloadFile(urlToDownload,
                                                newFunctions.getPathStoreFilesApp(),
                                                nameGuidImg);
                                        // A result of 0 from downloadFile is treated as a failed
                                        // download.
                                        if (resdownload == 0)
                                            throw new Exception("ERROR DOWNLOAD IMG");

                                        //Set image
                                        if (newFunctions.fileExits(newFunctions.getPathStoreFilesApp(), nameGuidImg)) {

                                            //Set image
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    newFunctions.loadImagePath(imageItem,
                                                            newFunctions.getPathStoreFilesApp(), nameGuidImg, false);
                                                }
                                            });
                                        }

                                    } catch (final Exception e) {
                                        // Any failure inside the background task shows the
                                        // placeholder, on the UI thread.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                newFunctions.loadImageResource(imageItem, R.drawable.ic_photo, false);
                                            }
                                        });
                                        if (resources.getBoolean(R.bool.DEVELOPER_MODE)) {
                                            Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " + e.getMessage());
                                        }
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), resources.getString(R.string.lang_error_conection), Toast.LENGTH_SHORT).show();
                            // Thrown after the toast so that the outer catch sets the placeholder.
                            throw new Exception(resources.getString(R.string.lang_error_conection));
                        }
                    } else {
                        throw new Exception("ERROR NO VALID URL IMG");
                    }
                } else {
                    throw new Exception("ERROR URL RECEIVED");
                }
            } catch (Exception e) {

                //Set default image
                if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                    Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - get IMG): " + e.getMessage());
                }

                // Shared fallback for a bad URL, no connection or any other error raised before
                // the download starts.
                newFunctions.loadImageResource(imageItem, R.drawable.ic_photo, false);
            }
        }else{
            //Set image default
            newFunctions.loadImageResource(imageItem, R.drawable.ic_photo, false);
        }

        return rootView;
    }
}
