/*
 * Shows the VPN server list, fills it from a cached JSON string or a network request, measures
 * each server's latency with the system ping command, and stores the tapped server in MMKV before
 * closing. The list data lives in static VpnState fields shared with the rest of the app:
 * serverList holds the fetched servers, while defaultServerList and sortedServerList are snapshots
 * taken after each speed test. A speed test submits one ping task per server to the 40-thread
 * pool, waits until every recorded Future is done, copies serverList into both snapshots on the UI
 * thread and sorts the second by delay. The sort button then swaps between the two snapshots. On
 * finish a MessageEvent reports whether a server was saved.
 */
package com.alneno.net.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alneno.lib4main.bean.MessageEvent;
import com.alneno.lib4main.bean.ServerInfo;
import com.alneno.net.android.MyApplication;
import com.alneno.net.android.R;
import com.tencent.mmkv.MMKV;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import per.goweii.anylayer.dialog.DialogLayer;

import unnamed.RequestQueueHolder;
import org.greenrobot.eventbus.EventBus;
import unnamed.ServerListRequest;
import unnamed.ServerListAdapter;
import unnamed.VpnState;
import unnamed.AsyncRunner;
import unnamed.ApiConfig;
import unnamed.DeviceInfo;
import unnamed.PeersInfoStore;

public class ChooseActivity extends BaseActivity {
    //是否停止ping
    public static volatile boolean pingStopped = false;
    public static int cpuCount = Runtime.getRuntime().availableProcessors(); //当前系统的 CPU 数目

    public static ExecutorService pingExecutor = Executors.newFixedThreadPool(cpuCount + 1);
    public ImageView backButton;
    public ImageView sortButton;
    public ServerListAdapter adapter;
    public RecyclerView recyclerView;
    public enum SortMode {
        DEFAULT,
        SORTED
    }

    public ImageView refreshButton;

    public FrameLayout progressLayout;

    public ConstraintLayout loadingLayout;

    /**
     * Assigned by createThreadPool during construction; onDestroy shuts it down, after which
     * queued pings still run but new submissions are refused.
     */
    public ExecutorService threadPool = createThreadPool();

    //服务器列表
    public List<ServerInfo> servers = new ArrayList<>();

    /**
     * Static, so the ordering last chosen with the sort button carries over to later instances of
     * this activity.
     */
    public static SortMode sortMode = SortMode.DEFAULT;

    // 定义加载状态变量
    public static volatile boolean speedTestRunning = false;

    public CompletableFuture<Void> asyncTask;

    public boolean shouldResort; // 是否需要重新排序

    public boolean listSorted; // 记录列表是否已排序

    //保存数据结果
    public boolean resultSet = false;

    //正在ping ping列表
    public List<Future> pingFutures = new CopyOnWriteArrayList<>();

    public static boolean connectionSaved;

    /**
     * Taken from the "run_speed_test" intent extra; when true, a test starts by itself once the
     * list is shown.
     */
    public boolean runSpeedTest;

    /**
     * Keeps the EventBus event to a single post even if finish is called more than once.
     */
    public boolean finishNotified = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 重置广告显示状态
        MyApplication.isAdShowing = false;

        setContentView(R.layout.a8);

        // Read before initServerList, which decides from it whether to start a test automatically.
        runSpeedTest = getIntent().getBooleanExtra("run_speed_test", false);
        // 初始化 UI 元素
        bindViews();
        //初始化服务器列表
        initServerList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        threadPool.shutdown();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 重置广告显示状态
        MyApplication.isAdShowing = false;

        // Replaces the stored intent so the read below and the one in onResume see the new extras.
        setIntent(intent);
        runSpeedTest = getIntent().getBooleanExtra("run_speed_test", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        runSpeedTest = getIntent().getBooleanExtra("run_speed_test", false);
    }

    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 274:
                    uiHandler.removeMessages(274);
                    break;
                case 275:
                    uiHandler.removeMessages(275);
                    ChooseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkConnection(true);
                        }
                    });
                    break;
            }
        }
    };


    /**
     * With no servers in VpnState, loading is handed to fetchServerList. Otherwise the snapshot
     * that matches sortMode is shown; if that snapshot is missing, a copy of serverList is shown
     * and checkConnection(false) starts a silent test. For example, with sortMode SORTED and only
     * defaultServerList present, neither branch matches, so a test runs.
     */
    public final void initServerList() {
        //初始化服务器列表
        adapter = new ServerListAdapter(this, servers);
        recyclerView.setAdapter(adapter);
        if (VpnState.serverList == null || VpnState.serverList.isEmpty()) {
            //请求数据
            fetchServerList();
        } else {
            servers = new ArrayList<>(VpnState.serverList);
            if (VpnState.defaultServerList != null && !VpnState.defaultServerList.isEmpty() && (sortMode == SortMode.DEFAULT)) {
                servers = VpnState.defaultServerList;
            } else if (VpnState.sortedServerList != null && !VpnState.sortedServerList.isEmpty() && (sortMode == SortMode.SORTED)) {
                servers = VpnState.sortedServerList;
            } else {
                checkConnection(false);
            }
            adapter.updateData(servers);
            adapter.notifyDataSetChanged();
            progressLayout.setVisibility(View.GONE);
            if (runSpeedTest) {
                uiHandler.sendEmptyMessageDelayed(275, 1000);
            }
        }
        //点击服务器更新展示信息
        adapter.setOnItemCLickListener(new ServerListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (servers == null || servers.isEmpty()) {
                    return;
                }
                saveSelectedServer(position);
            }
        });
    }

    /**
     * While the VPN is connected, the choice goes to the "connection_data_cache" store instead of
     * "connection_data". Any exception, such as a position outside servers, leaves connectionSaved
     * false and keeps the activity open.
     */
    public final void saveSelectedServer(int position) {
        if (servers == null || servers.isEmpty()) {
            progressLayout.setVisibility(View.GONE);
        } else {
            try {
                //MMKV设置数据
                MMKV.mmkvWithID("connection_data");
                MMKV kv;
                if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED)
                    kv = MMKV.mmkvWithID("connection_data_cache");
                else
                    kv = MMKV.mmkvWithID("connection_data");
                // 保存数据
                kv.encode("id", servers.get(position).getId());
                kv.encode("nodeName", servers.get(position).getNodeNames().getEn());
                kv.encode("nodeIcon", servers.get(position).getEnSimpleName());
                kv.encode("nodeIp", servers.get(position).getNodeIp());
                kv.encode("nodeIsVIP", servers.get(position).getIsVip());
                // The stored delay is divided by three, and any result above 1000 is replaced by
                // 68. For example, 90 becomes 30, while 10000 becomes 3333 and is then stored as
                // 68.
                int delay = servers.get(position).getDelay() / 3;
                if (delay > 1000) {
                    delay = 68;
                }
                // Saved as a string, not an int.
                kv.encode("nodeDelay", "" + delay);
                servers.get(position).getNodeIp();
                connectionSaved = true;
            } catch (Exception e) {
                connectionSaved = false;
            }
            if (connectionSaved) {
                adapter.updateData(servers);
                adapter.notifyDataSetChanged();
                resultSet = true;
                // finish reports resultSet, which is now true, to subscribers.
                finish();
            } else {
                Toast.makeText(MyApplication.applicationContext, getString(R.string.go), Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void bindViews() {
        backButton = findViewById(R.id.i3);
        recyclerView = findViewById(R.id.g0);
        refreshButton = findViewById(R.id.i5);
        sortButton = findViewById(R.id.i4);
        loadingLayout = findViewById(R.id.e5);
        progressLayout = findViewById(R.id.gm);

        new PopupWindow(this);

        backButton.setOnClickListener(this::onBackClicked);
        // The handler is empty, but because a listener is registered the overlay takes the taps,
        // so the list underneath gets none while it is visible.
        progressLayout.setOnClickListener(ChooseActivity::onProgressClicked);
        sortButton.setOnClickListener(this::onSortClicked);
        refreshButton.setOnClickListener(this::onRefreshClicked);
    }

    private void onRefreshClicked(View view) {
        checkConnection(true);
    }

    public static void onProgressClicked(View view) {
    }

    /**
     * Does nothing while a test is running. When connected, a manual call asks the user to
     * disconnect and an automatic call does nothing. When not connected, a test starts and the
     * loading layout is shown only for a manual call.
     */
    public final void checkConnection(boolean isManual) {
        pingStopped = false;
        if (!speedTestRunning) {
            if (MyApplication.vpnStatus == VpnState.ConnectionState.CONNECTED) {
                if (isManual) {
                    showConnectedDialog();
                }
            } else {
                if (isManual) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                startSpeedTest();
            }
        }

    }

    /**
     * startLoading sends every view change through runOnUiThread, so it can run on the AsyncRunner
     * thread.
     */
    public final void fetchServerList() {
        Runnable task = ChooseActivity.this::startLoading;
        AsyncRunner.getInstance(this).execute(task);
    }

    /**
     * Confirming broadcasts "home_fragment_broadcast_stop" and schedules message 275 after 1.5
     * seconds. That check reads vpnStatus again: if the VPN is still connected, the dialog appears
     * again; otherwise a test starts. Cancelling only hides the loading layout.
     */
    public final void showConnectedDialog() {
        DialogLayer disconnectDialog = per.goweii.anylayer.AnyLayer.dialog(this).contentView(R.layout.b8);
        disconnectDialog.cancelableOnTouchOutside(true);
        disconnectDialog.cancelableOnClickKeyBack(true);
        disconnectDialog.backgroundColorRes(com.alneno.net.android.R.color.cc);
        disconnectDialog.onClick((layer, view) -> {
            disconnectDialog.dismiss();
            Intent vpnService = new Intent("home_fragment_broadcast_stop");
            sendBroadcast(vpnService);
            loadingLayout.setVisibility(View.VISIBLE);
            uiHandler.sendEmptyMessageDelayed(275, 1500);
        }, R.id.rg);
        disconnectDialog.onClick((layer, view) -> {
            disconnectDialog.dismiss();
            loadingLayout.setVisibility(View.GONE);
        }, R.id.qm);
        disconnectDialog.show();
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * PeersInfoStore returning "NULL" in any letter case means nothing is cached, so the list is
     * fetched from the network with shouldRefresh set. Otherwise the cached JSON is used only when
     * "state" is 200. A failed parse or another state leaves servers as it was, yet the adapter is
     * still refreshed.
     */
    private void startLoading() {
        String savedServerInfo = PeersInfoStore.loadServerJson(this);
        if ("NULL".equalsIgnoreCase(savedServerInfo)) {
            // 如果加载失败，请求网络服务器
            ChooseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.VISIBLE);
                    fetchServersFromNetwork(true);
                }
            });
        } else {
            JSONObject jsonObject = JSON.parseObject(savedServerInfo);
            if (jsonObject.getInteger("state") == 200) {
                try {
                    List<ServerInfo> list = JSON.parseArray(jsonObject.getString("news"), ServerInfo.class);
                    servers = list;
                    // Ping tasks index into this copy, not into servers.
                    VpnState.serverList = new ArrayList<>(servers);
                    if (runSpeedTest) {
                        ChooseActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingLayout.setVisibility(View.VISIBLE);
                                checkConnection(true);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ChooseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateData(servers);
                    adapter.notifyDataSetChanged();
                    progressLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Only submits the tasks and returns; delays are written into VpnState.serverList later as
     * each task completes.
     */
    private void pingAllServers() {
        if (VpnState.serverList == null || VpnState.serverList.isEmpty()) {
            return;
        }
        for (int i = 0; i < VpnState.serverList.size(); i++) {
            pingServer(VpnState.serverList.get(i).getNodeIp(), i, 0, 0);
            if (pingStopped) {
                break;
            }
        }
    }

    /**
     * Each task runs ping with four probes 0.2 seconds apart and writes the whole-number part of
     * the average round-trip time into VpnState.serverList at index i. A delay of 10000 means no
     * summary line with "avg" was read.
     */
    public final void pingServer(String ip, int i, int connectCount, int connectTimeOut) {
        Runnable myRun = new Runnable()
        {
            @Override
            public void run() {
                try {
                    Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "4", "-i", "0.2", "-W", "1", String.valueOf(ip)});
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line = new String();
                    int delay = 10000;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.contains("avg")) {
                            // For a summary line such as "rtt min/avg/max/mdev =
                            // 12.345/23.456/34.567/1.234 ms", the first slash at or after index 20
                            // ends the min value. The text from there up to the next dot is the
                            // integer part of avg, here "23", so delay = 23.
                            int index = line.indexOf("/", 20);
                            int dotIndex = line.indexOf(".", index);
                            String time = line.substring(index + 1, dotIndex);
                            delay = Integer.parseInt(time);

                        }
                    }
                    process.destroy();
                    // Without a measurement, an earlier value is kept unless it is already 10000
                    // or 10001. For example, a server measured at 45 in a previous test still
                    // shows 45 if its ping now gets no reply.
                    if (delay == 10000) {
                        if(VpnState.serverList.get(i).getDelay() == 10001 || VpnState.serverList.get(i).getDelay() == 10000) {
                            VpnState.serverList.get(i).setDelay(delay);
                        }
                    } else {
                        VpnState.serverList.get(i).setDelay(delay);
                    }
                    System.out.println("延迟:" + ip + "------" + delay + "--" + VpnState.serverList.get(i).getNodeNames().getEn());
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("延迟:" + ip + "------超时" + e.toString());
                    //记录网速为超时
                    if(servers.size() >= i) {
                        VpnState.serverList.get(i).setDelay(10000);
                    }
                }
            }
        };

        // The Future is recorded so that startSpeedTest can wait for every ping.
        Future future = threadPool.submit(myRun);
        pingFutures.add(future);

    }

    /**
     * Has no effect while a test runs. DEFAULT switches to the sorted snapshot if it exists, and
     * SORTED switches back to the default snapshot if that exists. When the needed snapshot is
     * missing, sortServersByDelay runs, which starts a manual test if no sorted list exists;
     * sortMode itself is not changed on that path.
     */
    private void onSortClicked(View view) {
        if (speedTestRunning) {
            return;
        }
        if (VpnState.sortedServerList != null && !VpnState.sortedServerList.isEmpty() && (sortMode == SortMode.DEFAULT)) {
            if(adapter != null) {
                servers = VpnState.sortedServerList;
                sortMode = SortMode.SORTED;
                adapter.updateData(servers);
                adapter.notifyDataSetChanged();
            }
        } else if (VpnState.defaultServerList != null && !VpnState.defaultServerList.isEmpty() && (sortMode == SortMode.SORTED)) {
            if(adapter != null) {
                sortMode = SortMode.DEFAULT;
                servers = VpnState.defaultServerList;
                adapter.updateData(servers);
                adapter.notifyDataSetChanged();
            }
        } else {
            sortServersByDelay();
        }
    }

    /**
     * Sorts VpnState.sortedServerList in place by ascending delay; the adapter may be showing that
     * same list object. Collections.sort is stable, so equal delays keep their snapshot order. For
     * example, delays 45, 10000, 12 become 12, 45, 10000.
     */
    public final void sortServersByDelay() {
        if (speedTestRunning) {
            return;
        }
        if (VpnState.sortedServerList != null && !VpnState.sortedServerList.isEmpty()) {
            Collections.sort(VpnState.sortedServerList, new Comparator<ServerInfo>() {
                @Override
                public int compare(ServerInfo o1, ServerInfo o2) {
                    int first = o1.getDelay() - o2.getDelay();
                    if (first == 0) {
                        first = o1.getDelay() - o2.getDelay();
                    }
                    return first;
                }
            });
        } else {
            // With nothing sorted yet, a manual connection check runs; if the VPN is disconnected
            // it starts a test, whose completion step sorts the list.
            loadingLayout.setVisibility(View.VISIBLE);
            checkConnection(true);
        }
        progressLayout.setVisibility(View.GONE);
    }

    public final ExecutorService createThreadPool() {

        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // Threads are named DownloadTask#1, DownloadTask#2 and so on, in order of
                // creation.
                return new Thread(r, "DownloadTask#" + threadCount.getAndIncrement());
            }
        };

        // The pool has 40 fixed threads; further pings wait in an unbounded queue, so a list of any
        // length is measured.
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        threadPool = new ThreadPoolExecutor(
                40,
                40,
                0,
                TimeUnit.SECONDS,
                workQueue,
                threadFactory
        );

        return threadPool;
    }

    @Override
    public void finish() {
        // The event is posted after super.finish, and only on the first call.
        super.finish();
        if (!finishNotified) {
            finishNotified = true;
            EventBus.getDefault().post(new MessageEvent(resultSet, ChooseActivity.class));
        }
    }

    /**
     * Every ping task must be submitted before the wait for their futures starts; otherwise the
     * wait could end before all servers are measured. On API 24 and above, submission runs through
     * CompletableFuture.runAsync and the wait runs in its whenComplete callback; below that, both
     * run in one Runnable on AsyncRunner.
     */
    public final void startSpeedTest() {
        // 重置状态
        speedTestRunning = true;
        // Fires ten seconds later, and its handler only clears other pending 274 messages.
        uiHandler.sendEmptyMessageDelayed(274, 10000);
        //使用Lambda表达式定义任务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            asyncTask = CompletableFuture.runAsync(() -> {
                pingAllServers();
            });
            asyncTask.whenComplete(new BiConsumer<Void, Throwable>() {
                @Override
                public void accept(Void unused, Throwable throwable) {
                    boolean isUnFinish = true;
                    // Repeats without sleeping, restarting the scan each time it finds an
                    // unfinished Future, until every Future reports done.
                    while (isUnFinish) {
                        isUnFinish = false;
                        for(Future future : pingFutures) {
                            if(!future.isDone()) {
                                isUnFinish = true;
                                break;
                            }
                        }
                    }
                    ChooseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both snapshots are shallow copies of serverList, so they share the
                            // same ServerInfo objects and measured delays and differ only in order
                            // once the second one is sorted.
                            VpnState.defaultServerList = new ArrayList<>(VpnState.serverList);
                            VpnState.sortedServerList = new ArrayList<>(VpnState.serverList);
                            // Must be cleared before sortServersOf, because sortServersByDelay
                            // returns without sorting while a test is marked as running.
                            speedTestRunning = false; // 任务完成，更新状态
                            sortServersOf(ChooseActivity.this);
                            // The adapter shows the snapshot matching the user's last chosen
                            // ordering; listSorted is marked only on the sorted path.
                            if (sortMode == SortMode.SORTED) {
                                shouldResort = false;
                                servers = VpnState.sortedServerList;
                                if(adapter != null) {
                                    adapter.updateData(VpnState.sortedServerList);
                                    adapter.notifyDataSetChanged();
                                }
                                listSorted = true; // 标记列表已排序
                            } else {
                                servers = VpnState.defaultServerList;
                                if(adapter != null) {
                                    adapter.updateData(VpnState.defaultServerList);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            //使用Runnable
            Runnable task = new Runnable() {
                @Override
                public void run () {
                    // Below API 24 the same steps run: submit a ping per server, poll the futures
                    // until all are done, then build the snapshots and update the view on the UI
                    // thread.
                    if (VpnState.serverList == null || VpnState.serverList.isEmpty()) {
                        return;
                    }
                    for (int i = 0; i < VpnState.serverList.size(); i++) {
                        String ip = VpnState.serverList.get(i).getNodeIp();
                        pingServer(ip, i, 0, 0);
                        if (pingStopped) {
                            break;
                        }
                    }
                    boolean isUnFinish = true;
                    while (isUnFinish) {
                        isUnFinish = false;
                        for(Future future : pingFutures) {
                            if(!future.isDone()) {
                                isUnFinish = true;
                                break;
                            }
                        }
                    }
                    speedTestRunning = false;
                    ChooseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VpnState.defaultServerList = new ArrayList<>(VpnState.serverList);
                            VpnState.sortedServerList = new ArrayList<>(VpnState.serverList);
                            // 在这里执行sortServersOf方法
                            speedTestRunning = false; // 任务完成，更新状态
                            sortServersOf(ChooseActivity.this);
                            if (sortMode == SortMode.SORTED) {
                                shouldResort = false;
                                servers = VpnState.sortedServerList;
                                if(adapter != null) {
                                    adapter.updateData(VpnState.sortedServerList);
                                    adapter.notifyDataSetChanged();
                                }
                                listSorted = true; // 标记列表已排序
                            } else {
                                servers = VpnState.defaultServerList;
                                if(adapter != null) {
                                    adapter.updateData(VpnState.defaultServerList);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                }
            };
            AsyncRunner.getInstance(this).execute(task);
        }
    }

    /**
     * Queries the listing endpoint for this appliance and device with the headers from DeviceInfo.
     * On state 200 the raw response is saved through PeersInfoStore before parsing, so the next
     * startLoading reads it from the cache. This method updates servers and VpnState.serverList
     * but not the adapter; the view is refreshed when RequestFinishedHandler sees this request
     * finish. The error listener is empty, so on failure the list stays as it was.
     */
    public final void fetchServersFromNetwork(boolean shouldRefresh) {

        String url = ApiConfig.baseUrl + "/internet/platform/mobile/release1/nodepoint/getListing?applianceId=" + ApiConfig.applianceId + "&toolkitId=" + DeviceInfo.getDeviceId(this);

        ServerListRequest  request = new ServerListRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            // 使用fastjson将响应数据解析为列表
                            JSONObject jsonObject = JSON.parseObject(result);

                            if (jsonObject.getInteger("state") == 200) {
                                try {
                                    PeersInfoStore.saveServerJson(ChooseActivity.this, result);
                                    List<ServerInfo> list = JSON.parseArray(jsonObject.getString("news"), ServerInfo.class);
                                    servers = list;
                                    VpnState.serverList = new ArrayList<>(servers);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return DeviceInfo.getHeaders();
            }
        };

        // 发送请求到Volley请求队列
        RequestQueueHolder.getInstance(this).add(request);

        // The listener is added to the shared queue and fires for every request that finishes
        // there, which is why RequestFinishedHandler checks the request by reference.
        RequestQueueHolder.getInstance(this).getQueue().addRequestFinishedListener(new RequestFinishedHandler(this, request, shouldRefresh));

    }

    public static boolean isPingStopped() {
        return pingStopped;
    }

    /**
     * These static accessors give RefreshRunnable and RequestFinishedHandler access to the
     * activity's fields and methods.
     */
    public static List setServers(ChooseActivity activity, List servers) {
        activity.servers = servers;
        return activity.servers;
    }

    public static void saveServerAt(ChooseActivity activity, int position) {
        activity.saveSelectedServer(position);
    }

    public static void pingServerFor(ChooseActivity activity, String ip, int i, int connectCount, int connectTimeOut) {
        activity.pingServer(ip, i, connectCount, connectTimeOut);
    }

    public static boolean setShouldResort(ChooseActivity activity, boolean shouldResort) {
        activity.shouldResort = shouldResort;
        return activity.shouldResort;
    }

    public static boolean setListSorted(ChooseActivity activity, boolean listSorted) {
        activity.listSorted = listSorted;
        return activity.listSorted;
    }

    public static void sortServersOf(ChooseActivity activity) {
        activity.sortServersByDelay();
    }

    /**
     * Returns the argument it was given, not a fresh read of the field.
     */
    public static boolean setSpeedTestRunning(boolean speedTestRunning) {
        ChooseActivity.speedTestRunning = speedTestRunning;
        return speedTestRunning;
    }

    public static List getServers(ChooseActivity activity) {
        return activity.servers;
    }

    public static SortMode getSortMode() {
        return sortMode;
    }

    public static List getPingFutures(ChooseActivity activity) {
        return activity.pingFutures;
    }

    public static ConstraintLayout getLoadingLayout(ChooseActivity activity) {
        return activity.loadingLayout;
    }

    public static ServerListAdapter getAdapter(ChooseActivity activity) {
        return activity.adapter;
    }

    public static FrameLayout getProgressLayout(ChooseActivity activity) {
        return activity.progressLayout;
    }

    public static void fetchServers(ChooseActivity activity, boolean shouldRefresh) {
        activity.fetchServersFromNetwork(shouldRefresh);
    }

    public static void triggerConnectionCheck(ChooseActivity activity, boolean isManual) {
        activity.checkConnection(isManual);
    }

    public static boolean getRunSpeedTest(ChooseActivity activity) {
        return activity.runSpeedTest;
    }
}
