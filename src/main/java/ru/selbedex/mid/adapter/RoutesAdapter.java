/*
 * Lists saved routes, each row showing a title built from country and city names, an
 * unsynchronized marker, and a delete button. Deleting needs a connection and a confirmation. A
 * route with no external id is removed from the local database and the list at once. Otherwise
 * Service sends a delete request with the view holder as ServiceHandler, and the reply's
 * error_code decides whether the route is removed. The adapter fields pos and progressDialog carry
 * the row index and the spinner from the tap to the async callback.
 */
package ru.selbedex.mid.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.db.model.route.Arrive;
import ru.selbedex.mid.db.model.route.Route;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.SpinnerHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;

public class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.RoutesViewHolder> {

    List<Route> routes;
    Context context;
    LayoutInflater lInflater;
    /**
     * All holders share this index, which each delete tap sets. success() reads it later to choose
     * which route to remove.
     */
    int pos;
    ProgressDialog progressDialog;
    private ItemClick<Route> mItemClick;
    /**
     * This list is loaded once in the constructor. getRouteTitle finds a country by looking up its
     * position through SpinnerHelper.
     */
    private List<CountrySimple> countries;

    public RoutesAdapter(Context context, List<Route> routes, ItemClick<Route> itemClick) {
        this.routes = routes;
        this.context = context;
        this.mItemClick = itemClick;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        countries = CountrySimple.getAllCountries();
    }

    public Route getItem(int position) {
        return routes.get(position);
    }

    @Override
    public RoutesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = lInflater.inflate(R.layout.routes_item, parent, false);
        return new RoutesViewHolder(view, mItemClick);
    }

    @Override
    public void onBindViewHolder(RoutesViewHolder holder, int position) {
        holder.init(getItem(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return routes != null ? routes.size() : 0;
    }

    public class RoutesViewHolder extends RecyclerView.ViewHolder implements ServiceHandler {

        TextView name;
        TextView tvRouteNotSynchronized;
        ImageButton buttonDelete;
        ItemClick<Route> mItemClick;
        View itemClick;

        public RoutesViewHolder(View itemView, ItemClick<Route> itemClick) {
            super(itemView);
            mItemClick = itemClick;
            name = itemView.findViewById(R.id.text_route_title);
            tvRouteNotSynchronized = itemView.findViewById(R.id.text_status);
            buttonDelete = itemView.findViewById(R.id.button_delete_route);
            this.itemClick = itemView.findViewById(R.id.item_click);
        }

        public void init(final Route route, final int position) {

            // Both click listeners are rebound on every bind, so a recycled holder acts on the
            // route it currently shows.
            itemClick.setOnClickListener(view -> mItemClick.onItemClick(route));

            name.setText(getRouteTitle(route));

            // The marker shows for any status other than STATUS_SENT.
            tvRouteNotSynchronized.setVisibility(route.getStatus() == Route.STATUS_SENT ? View.GONE : View.VISIBLE);

            buttonDelete.setOnClickListener(view -> {
                pos = position;
                // Connectivity is checked before the dialog, even for local-only routes, so
                // offline users only get a toast.
                boolean offline = !NetworkHelper.isConnected(context);
                if (offline) {
                    ToastHelper.showToast(R.string.check_connection);
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setTitle("Удаление")
                        .setMessage("Вы уверены, что хотите удалить маршрут?")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton("Нет",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .setPositiveButton("Да",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // An external id above 0 means the route must be deleted
                                        // on the server. A non-zero departure country marks a full
                                        // route, which uses deleteRoute. Zero marks a single
                                        // point, which uses deletePoint, the same split
                                        // getRouteTitle uses.
                                        if (route.getExternalId() > 0) {
                                            Service service = Service.getInstance(context);
                                            if (route.getCountryIdDeparture() != 0) {
                                                service.deleteRoute(route.getExternalId(), RoutesViewHolder.this);
                                            } else {
                                                service.deletePoint(route.getExternalId(), RoutesViewHolder.this);
                                            }
                                            // Kept in a field so success() and failed() can dismiss it.
                                            progressDialog = ProgressDialog.show(context,
                                                    context.getString(R.string.route_deletion), context.getString(R.string.requesting));
                                        } else {
                                            // For a local-only route, the database row and then
                                            // the list entry are removed before the whole list
                                            // refreshes.
                                            Route.delete(getItem(pos).getId());
                                            routes.remove(getItem(pos));
                                            RoutesAdapter.this.notifyDataSetChanged();
                                        }
                                    }
                                }
                        )
                        .show();
            });
        }

        /**
         * Builds "Country, City" for the departure, then " - Country, City" for each arrive, then
         * the destination. For example, departure A/X, one arrive B/Y and destination C/Z give "A,
         * X - B, Y - C, Z". With no departure country, only the first arrive is shown. A null
         * arrive list leaves the title empty in that case.
         */
        private String getRouteTitle(Route route) {
            String title = "";
            List<Arrive> arrives = Arrive.get(route.getId());
            if (route.getCountryIdDeparture() != 0) {
                title = countries.get(SpinnerHelper.getPosition(countries, route.getCountryIdDeparture())).getName() + ", " +
                        route.getCityDeparture();
                if (arrives != null) {
                    for (Arrive arrive : arrives) {
                        title += " - " + countries.get(SpinnerHelper.getPosition(countries, arrive.getCountryId())).getName()
                                + ", " + arrive.getCity();
                    }
                }
                title += " - " + countries.get(SpinnerHelper.getPosition(countries, route.getCountryIdDestination())).getName() +
                        ", " + route.getCityDestination();
            } else {
                if (arrives != null)
                    title = countries.get(SpinnerHelper.getPosition(countries, arrives.get(0).getCountryId())).getName() + ", " +
                            arrives.get(0).getCity();
            }
            return title;
        }

        @Override
        public void success(Object output) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // output is cast to String and parsed as JSON, so a non-string or malformed reply
            // throws JSONException.
            JSONObject reply = new JSONObject((String) output);
            // Codes 0 and 321 both remove the route locally. Any other code shows the reply's
            // error_name in an alert and keeps the route.
            switch (reply.getInt("error_code")) {
                case 0:
                    Route.delete(getItem(pos).getId());
                    routes.remove(getItem(pos));
                    RoutesAdapter.this.notifyDataSetChanged();
                    break;
                case 321:
                    Route.delete(getItem(pos).getId());
                    routes.remove(getItem(pos));
                    RoutesAdapter.this.notifyDataSetChanged();
                    break;
                default:
                    this.initAlertDialog(reply.getString("error_name"));
                    break;
            }
        }

        @Override
        public void success(Object output, Integer code) throws JSONException {
            // The status code is ignored, so the reply's own error_code alone decides the outcome.
            this.success(output);
        }

        @Override
        public void failed(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The failure text in result is not shown. The user always sees the generic connection
            // error.
            this.initAlertDialog(context.getResources().getString(R.string.errorConnect));
        }

        @Override
        public void failed(String result, Integer code) {
            this.failed(result);
        }

        /**
         * A plain error alert with the shared title and the given message. Its OK button only
         * closes it.
         */
        protected void initAlertDialog(String text) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            alertDialog.setTitle(context.getResources().getString(R.string.errorTitle));
            alertDialog.setMessage(text);
            alertDialog.show();
        }
    }
}
