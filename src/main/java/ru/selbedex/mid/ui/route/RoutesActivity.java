/*
 * Lists all stored routes and opens screens for adding a route, adding a place, or viewing one
 * route. The list is loaded from Route.getAll in onCreate and again in every onResume, so routes
 * saved on other screens show up on return.
 */
package ru.selbedex.mid.ui.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.ItemClick;
import ru.selbedex.mid.adapter.RoutesAdapter;
import ru.selbedex.mid.db.model.route.Route;
import ru.selbedex.mid.ui.BaseActivity;

/***
 * Страница маршрутов
 */
public class RoutesActivity extends BaseActivity implements View.OnClickListener, ItemClick<Route> {

    private List<Route> routes;
    private RoutesAdapter adapter;
    private RecyclerView rvRoutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_routes_default);
        super.onCreate(savedInstanceState);

        findViewById(R.id.btnNewRoute).setOnClickListener(this);
        findViewById(R.id.btnNewPlace).setOnClickListener(this);

        initRecycler();
    }

    private void initRecycler() {
        // Each call builds a new adapter over a fresh query instead of updating the previous one.
        routes = Route.getAll();
        adapter = new RoutesAdapter(this, routes, this);
        rvRoutes = findViewById(R.id.recycler_routes);
        rvRoutes.setLayoutManager(new LinearLayoutManager(this));
        rvRoutes.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNewRoute:
                startActivity(new Intent(this, NewRoutesActivity.class));
                break;
            case R.id.btnNewPlace:
                startActivity(new Intent(this, NewPlacesActivity.class));
                break;
            default:
                // Clicks on any other view go to BaseActivity's handler.
                super.onClick(view);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initRecycler();
    }

    @Override
    public void onItemClick(Route route) {
        Intent intent = new Intent(this, RoutesItemActivity.class);
        // The id is sent under the same "routeId" key that NewPlacesActivity uses when it opens
        // this screen.
        intent.putExtra("routeId", route.getId());
        startActivityForResult(intent, 1);
    }
}
