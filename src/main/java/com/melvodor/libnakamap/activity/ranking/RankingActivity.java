/*
 * Shows the server's rankings in a list and, when a row is tapped, fetches that ranking's ranks
 * and shows them as the row's second line. onCreate wires the adapter and the tap listener, then
 * asks once for the rankings with the current user's token, and showRanks asks for one ranking by
 * its id. Both responses pass through runOnUiThread before they touch the two shared collections,
 * rankings (the adapter's rows) and ranks (each row's text by ranking id), and then redraw with
 * notifyDataSetChanged.
 */
package com.melvodor.libnakamap.activity.ranking;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's rankings, Navigator's path "/ranking" (the side menu's Game ranking): the server's
 * rankings; a ranking's row tapped shows its ranks, best first.
 */
public class RankingActivity extends Activity {
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);
    /**
     * The adapter's backing list: the ArrayAdapter is built over this same list, so rows appear
     * once it is filled and notifyDataSetChanged runs, and tap positions index into it.
     */
    final List<ApiResponses.RankingsResponse.Ranking> rankings = new ArrayList<ApiResponses.RankingsResponse.Ranking>();
    /** The ranks' text of each ranking tapped, by its id. */
    final Map<String, String> ranks = new HashMap<String, String>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_ranking_activity"));
        ActionBar.BackableContent title = ActionBarHelper.backableTitle(this);
        title.setText(ResourceLookup.getId("string", "lobi_game_ranking"));
        // Resource 0 goes unused because getView is overridden and inflates lobi_ranking_item
        // itself.
        adapter = new ArrayAdapter<ApiResponses.RankingsResponse.Ranking>(this, 0, rankings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is refilled rather than inflated again; the cast needs
                // lobi_ranking_item's root to be a ListRow whose first component is a TwoLine.
                ListRow row = (ListRow) convertView;
                if (row == null) {
                    row = (ListRow) LayoutInflater.from(RankingActivity.this).inflate(ResourceLookup.getId("layout", "lobi_ranking_item"), parent, false);
                }
                ListRow.TwoLine lines = (ListRow.TwoLine) row.getComponent(0);
                lines.setText(0, getItem(position).name);
                // Gets null until the ranking has been tapped and its ranks have arrived.
                lines.setText(1, ranks.get(getItem(position).id));
                return row;
            }
        };
        ListView list = (ListView) findViewById(ResourceLookup.getId("id", "lobi_ranking_list"));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap's position is also the index into rankings, since the adapter shows that
                // list in order.
                showRanks(rankings.get(position));
            }
        });
        lifecycleHelper.register();

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        NakamapApi.getRankings(params, new NakamapApi.BaseCallback<ApiResponses.RankingsResponse>(this) {
            @Override
            public void onResponse(final ApiResponses.RankingsResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The request is sent once per onCreate, so appending to the still-empty
                        // list fills it in the response's order.
                        rankings.addAll(response.rankings);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        lifecycleHelper.unregister();
        super.onDestroy();
    }

    /**
     * Each tap sends its own request; a later answer for the same ranking replaces the text stored
     * earlier.
     */
    void showRanks(final ApiResponses.RankingsResponse.Ranking ranking) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        params.put("ranking_id", ranking.id);
        NakamapApi.getRanking(params, new NakamapApi.BaseCallback<ApiResponses.RankingResponse>(this) {
            @Override
            public void onResponse(final ApiResponses.RankingResponse response) {
                super.onResponse(response);
                StringBuilder text = new StringBuilder();
                for (ApiResponses.RankingResponse.Rank rank : response.ranks) {
                    // Joins the ranks with newlines and no leading one: ranks 1 and 2 give their
                    // two formatted lines with a single '\n' between them.
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    // The format string takes the rank, the user's name and the score, in that
                    // order.
                    text.append(getString(ResourceLookup.getId("string", "lobi_ranking_rank"), rank.rank, rank.user.getName(), rank.score));
                }
                // An empty ranks list leaves the builder empty, so the row shows the no-ranks
                // string instead of a blank line.
                final String shown = text.length() > 0 ? text.toString() : getString(ResourceLookup.getId("string", "lobi_ranking_no_ranks"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ranks.put(ranking.id, shown);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
