/*
 * Tab host whose tabs swap fragments instead of views. Subclasses call addTab from onInit, which
 * records a TabInfo per tag and gives TabHost an empty placeholder view. onTabChanged then hides
 * the previous tab's fragment and shows the new one in a single transaction, creating and adding
 * it if needed, and executes that transaction at once. The first time each tab's fragment is
 * shown, the optional TabChangeListener is told about it.
 */
package com.telraren.apprentice.util;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.apprentice.R;
import com.telraren.core.FragmentActivityBase;

import java.util.HashMap;

/**
 * Activity whose content is a row of tabs, each showing a fragment. A tab's fragment is
 * created on its first selection and added with the tab's tag, so it can be found by
 * getSupportFragmentManager().findFragmentByTag(tag).
 */
public abstract class TabbedFragmentsActivity extends FragmentActivityBase implements TabHost.OnTabChangeListener
{
    public interface TabChangeListener
    {
        /**
         * Called once per tab, the first time its fragment is shown, whether that fragment was
         * freshly created or restored.
         */
        void onTabCreated(Fragment fragment);
    }

    private static final class TabInfo
    {
        final String tag;
        final Class<? extends Fragment> fragmentClass;
        final Bundle args;
        Fragment fragment;
        /**
         * Set once the tab's fragment has been announced, so onTabCreated fires at most once per
         * tab for this activity instance.
         */
        boolean announced;

        TabInfo(String tag, Class<? extends Fragment> fragmentClass, Bundle args)
        {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();

    private TabHost tabHost;

    /**
     * The tab whose fragment is currently shown; it is null until the first selection, so nothing
     * gets hidden then.
     */
    private TabInfo lastTab;

    private TabChangeListener tabChangeListener;

    /**
     * adds the tabs (addTab) and selects the first one (onTabChanged)
     */
    protected abstract void onInit(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbed_fragments);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        onInit(savedInstanceState);

        // Attached after onInit, so tabs added there do not trigger onTabChanged; subclasses call
        // onTabChanged themselves for the first tab, as the onInit contract says.
        tabHost.setOnTabChangedListener(this);
    }

    public void setOnTabChangeListener(TabChangeListener listener)
    {
        tabChangeListener = listener;
    }

    public void addTab(String tag, String label, Class<? extends Fragment> fragmentClass, Bundle args)
    {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(label);
        spec.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                // TabHost needs content for each tab, so an empty view is returned; the fragments
                // themselves go into realtabcontent.
                return new View(TabbedFragmentsActivity.this);
            }
        });

        TabInfo info = new TabInfo(tag, fragmentClass, args);

        // a fragment restored from a saved state stays hidden until its tab is selected
        info.fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // The TabInfo keeps the restored instance, so onTabChanged shows it instead of creating a
        // second fragment under the same tag.
        if (info.fragment != null && !info.fragment.isHidden())
            getSupportFragmentManager().beginTransaction().hide(info.fragment).commitAllowingStateLoss();

        tabs.put(tag, info);
        tabHost.addTab(spec);
    }

    /**
     * shows the fragment of the tab, creating it on first use
     */
    @Override
    public void onTabChanged(String tag)
    {
        TabInfo newTab = tabs.get(tag);
        // Reselecting the current tab, or an unknown tag, changes nothing.
        if (newTab == null || newTab == lastTab)
            return;

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (lastTab != null && lastTab.fragment != null)
            transaction.hide(lastTab.fragment);

        if (newTab.fragment == null)
        {
            // Created through the fragment factory from the class name and given the tab's args,
            // then added under its tag, which is what lets addTab find it after a restore.
            newTab.fragment = manager.getFragmentFactory().instantiate(getClassLoader(), newTab.fragmentClass.getName());
            newTab.fragment.setArguments(newTab.args);
            transaction.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
        }
        else
            transaction.show(newTab.fragment);

        if (!newTab.announced)
        {
            newTab.announced = true;
            // announced is set even when no listener exists, so a listener registered later is not
            // told about tabs already shown.
            if (tabChangeListener != null)
                tabChangeListener.onTabCreated(newTab.fragment);
        }

        lastTab = newTab;
        // commitAllowingStateLoss lets a switch happen after state is saved, at the risk of losing
        // that switch on restore; executePendingTransactions makes the fragment attached before
        // this method returns.
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();
    }

    public void selectTab(int index)
    {
        tabHost.setCurrentTab(index);
    }

    public void hideTab(int index)
    {
        // Only the indicator is hidden: the tab can still be selected through selectTab, and index
        // counts every tab, hidden ones included.
        tabHost.getTabWidget().getChildTabViewAt(index).setVisibility(View.GONE);
    }

    public void showTab(int index)
    {
        tabHost.getTabWidget().getChildTabViewAt(index).setVisibility(View.VISIBLE);
    }

    /**
     * gives the tab labels a compact look
     */
    public void stylize()
    {
        TabWidget widget = tabHost.getTabWidget();
        // Expects each indicator to hold a TextView with id android.R.id.title, as the label
        // indicators set in addTab do; the size is in scaled pixels.
        for (int i = 0; i < widget.getTabCount(); i++)
            ((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title))
                    .setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }
}
