package com.cyvonex.app_school.framework.mainmvp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity openHome() {
        Device.signIn();
        Device.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        return Device.next(MainActivity.class);
    }

    private static int cards(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static String title(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void showsEachTabsLessonsAPageAtATime() {
        MainActivity home = openHome();
        RecyclerView list = home.findViewById(R.id.mRecyclerView);
        Device.waitUntil("first page", () -> cards(list) == 20);
        Device.waitUntil("the launch config's column", () -> home.findViewById(R.id.layout_test).getVisibility() == View.VISIBLE);
        assertEquals("测评", ((TextView) home.findViewById(R.id.mTabTxtTest)).getText().toString());
        Device.waitUntil("the first card", () -> "Hello".equals(title(list, 0)));

        list.smoothScrollToPosition(19);
        Device.waitUntil("the next page at the list's end", () -> cards(list) == 22);

        ((ViewGroup) home.findViewById(R.id.mTabLayout)).getChildAt(1).performClick();
        Device.waitUntil("the lessons not started", () -> cards(list) == 6 && "The Farm".equals(title(list, 0)));
    }

    @Test
    public void filtersTheLessonsAndClearsTheFilters() {
        MainActivity home = openHome();
        RecyclerView list = home.findViewById(R.id.mRecyclerView);
        Device.waitUntil("first page", () -> cards(list) == 20);
        Device.waitUntil("filter button", () -> home.findViewById(R.id.layout_select).getVisibility() == View.VISIBLE);
        Device.tap(home, R.id.layout_select);
        ListView filters = home.findViewById(R.id.lv_select);
        Device.waitUntil("filters", () -> filters.getChildCount() == 2);
        RecyclerView levels = filters.getChildAt(0).findViewById(R.id.rc_type);
        Device.waitUntil("levels", () -> levels.getChildCount() == 4);
        levels.getChildAt(2).performClick();
        Device.tap(home, R.id.btn_choose);
        Device.waitUntil("level 2 only", () -> cards(list) == 7);
        assertEquals("二级", ((TextView) home.findViewById(R.id.tv_select_name)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.loading_layout).getVisibility());
    }
}
