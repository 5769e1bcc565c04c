/*
 * Binds a list of ServerInfo entries to server_row views and passes row taps on to an
 * ItemClickListener as adapter positions. updateData only replaces the list reference and does not
 * notify observers, so the caller asks for the redraw. Each bind decodes the flag again from an
 * asset PNG named after the server's short code. When that code is missing or has no asset, the
 * row shows a default drawable.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alneno.lib4main.bean.ServerInfo;
import com.alneno.net.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/** Rows of the server chooser: flag, node name, measured delay and the VIP mark. */
public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private List<ServerInfo> servers;
    private ItemClickListener itemClickListener;

    public ServerListAdapter(Context context, List<ServerInfo> servers) {
        this.context = context;
        this.servers = servers;
    }

    public void updateData(List<ServerInfo> servers) {
        this.servers = servers;
    }

    public void setOnItemCLickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.server_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ServerInfo server = servers.get(position);
        // A missing name object shows an empty name instead of throwing.
        holder.name.setText(server.getNodeNames() == null ? "" : server.getNodeNames().getEn());
        // 10000 marks a ping that timed out.
        int delay = server.getDelay();
        // Only delays from 1 to 9999 ms are shown: 250 gives "250 ms", while 0, negatives and
        // 10000 give "--".
        holder.delay.setText(delay > 0 && delay < 10000 ? delay + " ms" : "--");
        holder.vip.setVisibility(server.getIsVip() ? View.VISIBLE : View.GONE);
        Bitmap flag = loadFlag(server.getEnSimpleName());
        if (flag != null) {
            holder.flag.setImageBitmap(flag);
        } else {
            holder.flag.setImageResource(R.drawable.a_d);
        }
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time because rows may have moved since binding;
            // NO_POSITION means the row is being removed, so the tap is dropped.
            int at = holder.getBindingAdapterPosition();
            if (itemClickListener != null && at != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(at);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return servers == null ? 0 : servers.size();
    }

    private Bitmap loadFlag(String code) {
        if (code == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open("flags/" + code.toLowerCase(Locale.ROOT) + "@3x.png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView name;
        final TextView delay;
        final View vip;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.server_row_flag);
            name = itemView.findViewById(R.id.server_row_name);
            delay = itemView.findViewById(R.id.server_row_delay);
            vip = itemView.findViewById(R.id.server_row_vip);
        }
    }
}
