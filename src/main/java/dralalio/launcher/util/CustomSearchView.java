/*
 * Adjusts the support SearchView's look and its submit handling. The constructor removes the edit
 * frame's left margin and the text's left padding and gives each icon its own mutable drawable.
 * setIconColors tints the icons and text, and keyboard editor actions are routed to the query
 * listener's submit. Iconifying also switches the view's width between wrap-content and
 * match-parent.
 */
package dralalio.launcher.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import dralalio.launcher.R;

public class CustomSearchView extends SearchView implements TextView.OnEditorActionListener
{
    private final ImageView closeButton;
    private final ImageView goButton;
    private final ImageView magIcon;
    private SearchView.OnQueryTextListener queryListener;
    private final ImageView searchButton;
    private final SearchView.SearchAutoComplete searchText;
    private final ImageView voiceButton;

    public CustomSearchView(Context context)
    {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.searchViewStyle);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        ((ViewGroup.MarginLayoutParams) findViewById(R.id.search_edit_frame).getLayoutParams()).leftMargin = 0;

        searchText = findViewById(R.id.search_src_text);
        searchText.setPadding(0, searchText.getPaddingTop(), searchText.getPaddingRight(), searchText.getPaddingBottom());

        searchButton = findViewById(R.id.search_button);
        goButton = findViewById(R.id.search_go_btn);
        closeButton = findViewById(R.id.search_close_btn);
        voiceButton = findViewById(R.id.search_voice_btn);
        magIcon = findViewById(R.id.search_mag_icon);

        mutateIcon(searchButton);
        mutateIcon(goButton);
        mutateIcon(closeButton);
        mutateIcon(voiceButton);
        mutateIcon(magIcon);
    }

    /**
     * Wrapping and mutating gives this ImageView a drawable with its own state, so a later setTint
     * does not recolour other users of the same resource drawable.
     */
    public static void mutateIcon(ImageView icon)
    {
        icon.setImageDrawable(androidx.core.graphics.drawable.DrawableCompat.wrap(icon.getDrawable()).mutate());
    }

    public void tintIcon(ImageView icon, int color)
    {
        androidx.core.graphics.drawable.DrawableCompat.setTint(icon.getDrawable(), color);
    }

    public void setIconColors(int hintColor, int color)
    {
        tintIcon(searchButton, color);
        tintIcon(goButton, color);
        tintIcon(closeButton, color);
        tintIcon(voiceButton, color);
        tintIcon(magIcon, color);

        searchText.setTextColor(color);
        searchText.setHintTextColor(hintColor);
    }

    /**
     * Submits the current query for any action id, even an empty query, and returns true so the
     * field's default action handling is consumed. Nothing is submitted until a query listener is
     * set.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        CharSequence query = getQuery();
        if (query != null && queryListener != null)
        {
            queryListener.onQueryTextSubmit(query.toString());
        }

        return true;
    }

    @Override
    public void setIconified(boolean iconify)
    {
        super.setIconified(iconify);
        getLayoutParams().width = iconify ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener)
    {
        super.setOnQueryTextListener(listener);
        queryListener = listener;
        // The editor-action hook is installed only here, so submissions go through onEditorAction
        // once a listener exists.
        searchText.setOnEditorActionListener(this);
    }
}
