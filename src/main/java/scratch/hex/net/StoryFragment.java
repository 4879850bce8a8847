/*
 * Shows one of two intro pages, chosen by a byte stored in the fragment arguments. newInstance
 * puts the byte under the key TAG; onCreateView reads it back, inflates the layout and sets the
 * image, colours, arrow and text for page 0 or 1.
 */
package scratch.hex.net;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class StoryFragment extends Fragment {

    public static final String TAG = "STORY_STAGE";

    /**
     * The page number goes into the arguments Bundle rather than a field, so it survives when the
     * system recreates the fragment. Bundle(1) only sizes the map for one entry.
     */
    public static final StoryFragment newInstance(byte message) {
        StoryFragment f = new StoryFragment();
        Bundle bdl = new Bundle(1);
        bdl.putByte(TAG, message);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getByte returns 0 for a missing key, so arguments without TAG show page 0. A fragment
        // created without any arguments throws NullPointerException here.
        byte message = getArguments().getByte(TAG);

        View root = inflater.inflate(R.layout.story_fragment, container, false);

        if (message == 0) {

            // Opaque ARGB colours: a light grey background behind black text and a black arrow.
            int bgcol = Color.parseColor("#FFEEEEEE");
            int fgcol = Color.parseColor("#FF000000");

            ((ImageView) root.findViewById(R.id.storyImageView)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.woman));
            root.findViewById(R.id.storyLinearLayout).setBackgroundColor(bgcol);
            ((TextView) root.findViewById(R.id.storyTextView)).setTextColor(fgcol);
            ((ImageView) root.findViewById(R.id.storyArrowPageTurn)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_black));

            ((TextView) root.findViewById(R.id.storyTextView)).setText("Bobify is a next-gen painting app. Instead of drawing with colors, you draw with an artificial intelligence that is out of control...  (Swipe left to continue)");

        } else if (message == 1) {
            // Same colours as page 0; only the image and the text differ.
            int bgcol = Color.parseColor("#FFEEEEEE");
            int fgcol = Color.parseColor("#FF000000");


            ((ImageView) root.findViewById(R.id.storyImageView)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cat));
            root.findViewById(R.id.storyLinearLayout).setBackgroundColor(bgcol);
            ((TextView) root.findViewById(R.id.storyTextView)).setTextColor(fgcol);
            ((ImageView) root.findViewById(R.id.storyArrowPageTurn)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_black));

            ((TextView) root.findViewById(R.id.storyTextView)).setText("Howto: draw with ONE finger; zoom with TWO fingers. Double tap to open the menu where you can find more images and give us a feedback. We need file access permissions to save the images. (Swipe left to continue)");
            
        }

        // For any byte other than 0 or 1, the layout is returned exactly as inflated, with no
        // image or text set.
        return root;
    }
}
