/*
 * Shows the first static image stored with one alarm. The alarm id arrives through the fragment
 * arguments, and on every resume the alarm is reloaded from the provider. Its first image entry
 * then fills the bitmap, camera name and formatted timestamp.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.StaticImageData;
import org.lorrefen.apager.android2.provider.AlarmProvider;

public class AlarmDetailVideoStaticImageFragment extends AlertIdAwareFragment {

    private static final String TAG = AlarmDetailVideoStaticImageFragment.class.getName();

    private TextView textViewCameraName;
    private TextView textViewTimestamp;

    private ImageView imageViewStatic;

    private AlarmData message;

    /**
     * Stores the id under the same "ARGUMENT_DB_ID" key that onCreate reads back.
     */
    public static AlarmDetailVideoStaticImageFragment newInstance(long internalDbId) {

        AlarmDetailVideoStaticImageFragment fragment = new AlarmDetailVideoStaticImageFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("ARGUMENT_DB_ID", internalDbId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            setAlertId(getArguments().getLong("ARGUMENT_DB_ID"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.alert_detail_fragment_video_static_image, container, false);

        textViewCameraName = (TextView) view.findViewById(R.id.textViewCameraName);

        imageViewStatic = (ImageView) view.findViewById(R.id.imageViewStaticImage);

        textViewTimestamp = (TextView) view.findViewById(R.id.textViewTimestamp);

        return view;
    }

    @Override
    protected String getTAG() {
        // Returns the same value as TAG.
        return AlarmDetailVideoStaticImageFragment.class.getName();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on each resume, so the views follow whatever the provider holds at that moment.
        message = AlarmProvider.getInstance(getActivity()).getAlarmByInternalDbId(getAlertId(), false);

        if (message != null) {
            // init data
            List<StaticImageData> staticImageList = message.getStaticImageList();
            // A null or empty list leaves the views as inflated; only index 0 is displayed.
            if (staticImageList != null && staticImageList.size() != 0) {
                // set data to GUI elements
                imageViewStatic.setImageBitmap(StaticImageData.getDecodedBitmap(staticImageList.get(0).getImg()));
                textViewCameraName.setText(staticImageList.get(0).getName());
                textViewTimestamp.setText(staticImageList.get(0).getFormattedTimestamp());
            }
        } else {
            MyLogger.e(TAG, "AlarmData is null");
        }
    }

}
