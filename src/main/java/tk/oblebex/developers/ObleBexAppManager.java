/*
 * Lists the stored app titles from ObleBexDB and lets the user mark entries for deletion,
 * committing them only when OK is pressed. pList holds titles still shown and dList titles marked.
 * A trash tap moves a title from one to the other, refresh reloads pList and empties dList, and
 * cancel closes without touching the database. showTitle rebuilds the list area from pList after
 * every change.
 */
package tk.oblebex.developers;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ObleBexAppManager extends BaseActivity {
    /**
     * Reassigned on every onCreate; the database opened there serves each button handler until the
     * activity finishes.
     */
    private static ObleBexDB mObleBexDB = null;
    private static ObleBexOAuth mObleBexOAuth = null;
    private static BaseActivity mBaseActivity = null;


    private List<String> pList = null;
    private List<String> dList = null;

    private RelativeLayout mView = null;
    private ImageButton cancelbtn, okbtn, refreshbtn;
    private TextView nolist;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        // Has to run before setContentView, since a window feature can't be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_oblebex_app_manager);

        mBaseActivity = getbaseActivity();
        mObleBexDB = new ObleBexDB(this);
        try {
            mObleBexDB.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        pList = mObleBexDB.getTitleList();
        dList = new ArrayList<String>();

        nolist = (TextView) findViewById(R.id.no_list);

        okbtn = (ImageButton) findViewById(R.id.okbutton);
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTitle();
            }
        });

        cancelbtn = (ImageButton) findViewById(R.id.cancelbutton);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshbtn = (ImageButton) findViewById(R.id.refreshbutton);
        refreshbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefreshTitle();
            }
        });

        mView = (RelativeLayout) findViewById(R.id.area);

        showTitle();
    }

    /**
     * Deletions happen only here; deleteTitle matches by name, so every row carrying a marked
     * title is removed, duplicates included.
     */
    void saveTitle(){
        for(int i = 0; i < dList.size(); i++){
            mObleBexDB.deleteTitle(dList.get(i));
        }
        finish();
    }

    void DeleteTitle(String title){
        // remove(Object) drops only the first equal entry: with titles [A, A], one tap leaves one
        // A shown while saving deletes both rows.
        pList.remove(title);
        dList.add(title);
        showTitle();
    }

    void RefreshTitle(){
        pList = mObleBexDB.getTitleList();
        dList.clear();
        showTitle();
    }

    void showTitle(){

        // Views from the last draw are removed first, so redrawing doesn't stack rows.
        mView.removeAllViews();

        int designwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 182, getResources().getDisplayMetrics());
        int designheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        // Converted to pixels for this screen: at density 2.0, 53 dp gives 106 px, so row i sits
        // at y = 106·i.
        int designdistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, getResources().getDisplayMetrics());
        int textdistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
        // setTextSize reads its argument as sp, so on a density-2.0 screen this 5 becomes 10 and
        // is drawn as 10 sp.
        int textsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        for(int i = 0; i < pList.size(); i++){

            ImageButton iv = new ImageButton(this);
            iv.setLayoutParams(new ViewGroup.LayoutParams(designwidth, designheight));
            iv.setBackgroundResource(R.drawable.trashcan);
            iv.setScaleType(ImageView.ScaleType.MATRIX);

            iv.setY(i * designdistance);
            mView.addView(iv);

            TextView tv = new TextView(this);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(textsize);
            tv.setText(pList.get(i));
            tv.setX(0);
            // textdistance is 0, so each title starts at the same y as its trash icon and overlays
            // it from x = 0.
            tv.setY(i * designdistance + textdistance);
            tv.setLetterSpacing(.07f);
            tv.setTypeface(mBaseActivity.getTypeface());
            mView.addView(tv);

            // A per-row final copy, so each listener deletes the title of its own row.
            final String title = pList.get(i);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteTitle(title);
                }
            });
        }

        if(pList.size() == 0)
            nolist.setVisibility(View.VISIBLE);
        else
            nolist.setVisibility(View.INVISIBLE);

    }

}
