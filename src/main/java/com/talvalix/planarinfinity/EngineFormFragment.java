/*
 * Fragment built with arguments and an XML pull parser opened on the engine_form_fragment.xml
 * asset, plus a helper that inflates a layout from such a parser; a failure on either path is
 * rethrown as a RuntimeException.
 */
package com.talvalix.planarinfinity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class EngineFormFragment extends Fragment {

    /**
     * Android recreates fragments through this no-argument constructor, so it has to stay public.
     */
    public EngineFormFragment() {
    }

    EngineFormFragment(Activity activity, Bundle arguments) {
        setArguments(arguments);
        try {
            InputStream inputStream = activity.getAssets().open("engine_form_fragment.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            activity.getLayoutInflater();
        } catch (Exception e) {
            throw new RuntimeException("Failed to inflate from asset", e);
        }
    }

    static void setRootLayout(Fragment fragment, XmlPullParser parser) {
        try {
            LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
            inflater.inflate(parser, null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to inflate XML", e);
        }
    }

}
