/*
 * Runs a four-step flow for joining a scrim: pick free spots, enter one player name per spot,
 * review a summary, then submit. onCreate reads the scrim settings from the launching Intent,
 * wires the Back and Next buttons, and starts two requests. One loads the taken spots and builds
 * the spot grid; the other loads the rule text for the match mode. The lists selectedSlots,
 * occupiedSlots and playerInputs carry state between steps, and Next rebuilds each step's views
 * from them when it moves forward. currentStep decides which step panel is visible and what Next
 * does.
 */
package com.rs.fc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrimJoinActivity extends Activity {

    /**
     * Current step of the wizard, from 1 to 4. Back lowers it and Next raises it, and
     * updateUIForStep must run after each change so the matching panel is shown.
     */
    private int currentStep = 1;
    private TextView step1, step2, step3, step4;
    private View step1View, step2View, step3View, step4View;
    private View loadingView;
    private GridLayout slotsGrid;
    private LinearLayout namesContainer;
    private TextView balanceText, requiredFeeText, rulesText;
    private Button nextBtn;
    private ImageView backBtn;
    
    /**
     * Spot numbers in the order the user tapped them. The spot click handler keeps them all in one
     * team and never lets their count exceed slotSize. The name fields, the summary and the join
     * request keep this tap order rather than sorting it.
     */
    private List<Integer> selectedSlots = new ArrayList<>();
    /**
     * Spot numbers already taken, refilled by each slot fetch. createSpotView reads this list when
     * it builds a spot, so the list must be filled before renderSlots runs.
     */
    private List<Integer> occupiedSlots = new ArrayList<>();
    /**
     * One name field per selected spot, kept in the same index order as selectedSlots.
     */
    private List<EditText> playerInputs = new ArrayList<>();
    /**
     * spotViews is keyed by spot number and groupViews by team number, both starting at 1.
     * groupViews stays empty when slotSize is 1.
     */
    private HashMap<Integer, TextView> spotViews = new HashMap<>();
    private HashMap<Integer, LinearLayout> groupViews = new HashMap<>();

    private int scrimId = 0;
    /**
     * These defaults apply when the Intent lacks the extra. slotSize is the number of players per
     * team, and spots are numbered from 1, so the team of spot n is (n - 1) / slotSize + 1.
     */
    private int totalSlots = 12;
    private int slotSize = 4;
    private String matchMode = "Squad";
    private String matchTitle = "";
    private int entryFee = 0;
    
    private SharedPreferences Auth, Api;
    private RequestNetwork netSlots, netJoin, netRules;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrim_join);

        // Status Bar Color
        try {
            getWindow().setStatusBarColor(Color.parseColor("#FEF7FF"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } catch (Exception ignored) {}

        Auth = getSharedPreferences("Auth", Activity.MODE_PRIVATE);
        Api = getSharedPreferences("Api", Activity.MODE_PRIVATE);
        netSlots = new RequestNetwork(this);
        netJoin = new RequestNetwork(this);
        netRules = new RequestNetwork(this);

        Intent intent = getIntent();
        // Missing extras fall back to the defaults given here. getStringExtra returns null for an
        // absent key, which is why mode and title are checked explicitly.
        scrimId = intent.getIntExtra("scrim_id", 0);
        totalSlots = intent.getIntExtra("totalslots", 12);
        slotSize = intent.getIntExtra("slotsize", 4);
        matchMode = intent.getStringExtra("mode") != null ? intent.getStringExtra("mode") : "Squad";
        matchTitle = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "";
        entryFee = intent.getIntExtra("entryfee", 0);

        step1 = findViewById(R.id.step1);
        step2 = findViewById(R.id.step2);
        step3 = findViewById(R.id.step3);
        step4 = findViewById(R.id.step4);
        
        step1View = findViewById(R.id.step1View);
        step2View = findViewById(R.id.step2View);
        step3View = findViewById(R.id.step3View);
        step4View = findViewById(R.id.step4View);
        loadingView = findViewById(R.id.loadingView);
        slotsGrid = findViewById(R.id.slotsGrid);
        namesContainer = findViewById(R.id.namesContainer);
        balanceText = findViewById(R.id.balanceText);
        requiredFeeText = findViewById(R.id.requiredFeeText);
        nextBtn = findViewById(R.id.nextBtn);
        backBtn = findViewById(R.id.backBtn);
        rulesText = findViewById(R.id.rulesText);
        
        LinearLayout balanceContainer = findViewById(R.id.balanceContainer);
        LinearLayout walletIconBg = findViewById(R.id.walletIconBg);
        // The layout views styled below are optional and are only styled when present. backBtn and
        // nextBtn are used without a null check, so the layout must contain them.
        if (balanceContainer != null) {
            android.graphics.drawable.GradientDrawable balBg = new android.graphics.drawable.GradientDrawable();
            balBg.setColor(Color.parseColor("#FFFFFF"));
            balBg.setCornerRadius(32);
            balanceContainer.setBackground(balBg);
        }
        if (walletIconBg != null) {
            android.graphics.drawable.GradientDrawable walletBg = new android.graphics.drawable.GradientDrawable();
            walletBg.setColor(Color.parseColor("#1A2563EB"));
            walletBg.setCornerRadius(100);
            walletIconBg.setBackground(walletBg);
        }

        LinearLayout regInfoContainer = findViewById(R.id.registrationInfoContainer);
        if (regInfoContainer != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#FFFFFF"));
            bg.setCornerRadius(32);
            regInfoContainer.setBackground(bg);
        }
        
        LinearLayout gameIcon = findViewById(R.id.gameModeIconBg);
        if (gameIcon != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#1A2563EB")); 
            bg.setCornerRadius(32);
            gameIcon.setBackground(bg);
        }
        
        LinearLayout playersIcon = findViewById(R.id.playersIconBg);
        if (playersIcon != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#1A10B981"));
            bg.setCornerRadius(32);
            playersIcon.setBackground(bg);
        }
        
        LinearLayout slotIcon = findViewById(R.id.slotIconBg);
        if (slotIcon != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#1AF59E0B"));
            bg.setCornerRadius(32);
            slotIcon.setBackground(bg);
        }

        LinearLayout paymentContainer = findViewById(R.id.regPaymentContainer);
        if (paymentContainer != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#F3EDF7"));
            bg.setStroke(2, Color.parseColor("#E0E0E0"));
            bg.setCornerRadius(32);
            paymentContainer.setBackground(bg);
        }
        
        LinearLayout cardIcon = findViewById(R.id.regCardIconBg);
        if (cardIcon != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#1A2563EB"));
            bg.setCornerRadius(100);
            cardIcon.setBackground(bg);
        }

        android.graphics.drawable.GradientDrawable backBg = new android.graphics.drawable.GradientDrawable();
        backBg.setColor(Color.parseColor("#FFFFFF"));
        backBg.setCornerRadius(100);
        backBtn.setBackground(backBg);

        android.graphics.drawable.GradientDrawable nextBg = new android.graphics.drawable.GradientDrawable();
        nextBg.setColor(Color.parseColor("#9C27B0"));
        nextBg.setCornerRadius(100);
        nextBtn.setBackground(nextBg);

        // On step 1, Back closes the activity. On later steps it goes back one panel without
        // rebuilding anything, so names typed on step 2 survive going back from step 3.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStep > 1) {
                    currentStep--;
                    updateUIForStep();
                } else {
                    finish();
                }
            }
        });

        // Each step validates its input before advancing. It builds the next step's content first,
        // so the new panel is already filled when it becomes visible.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStep == 1) {
                    if (selectedSlots.isEmpty()) {
                        Toast.makeText(ScrimJoinActivity.this, "Please select at least 1 slot", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The spot click handler already caps selections at slotSize, so this check
                    // repeats that rule.
                    if (selectedSlots.size() > slotSize) {
                        Toast.makeText(ScrimJoinActivity.this, "You can only select up to " + slotSize + " slots", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Rebuilds the name fields from scratch, so going back to step 1 and forward
                    // again drops any names already typed.
                    updateStep2Inputs();
                    currentStep = 2;
                    updateUIForStep();
                } else if (currentStep == 2) {
                    // Because of trim, a name made only of spaces counts as empty.
                    for (EditText et : playerInputs) {
                        if (et.getText().toString().trim().isEmpty()) {
                            Toast.makeText(ScrimJoinActivity.this, "Please enter all player names", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    updateStep3Inputs();
                    currentStep = 3;
                    updateUIForStep();
                } else if (currentStep == 3) {
                    // Step 3 is the review summary and needs no check; Next on step 4 submits the
                    // join.
                    currentStep = 4;
                    updateUIForStep();
                } else if (currentStep == 4) {
                    joinScrim();
                }
            }
        });

        // The order matters: updateUIForStep first shows step 1, then fetchSlots hides it behind
        // the loading view until the slot response arrives.
        updateUIForStep();
        fetchSlots();
        fetchRules();
    }

    /**
     * Creates one name field with a live character counter for each selected spot, then shows the
     * balance and the total fee for step 2. For example, spots 5 and 6 with entryFee 30 give two
     * fields hinted for slots 5 and 6, and "Required: 60 TK".
     */
    private void updateStep2Inputs() {
        playerInputs.clear();
        namesContainer.removeAllViews();

        for (int i = 0; i < selectedSlots.size(); i++) {
            // Wrapper for EditText + Counter
            LinearLayout wrapper = new LinearLayout(this);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams wrapperLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            wrapperLp.setMargins(0, 10, 0, 10);
            wrapper.setLayoutParams(wrapperLp);

            EditText et = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            et.setLayoutParams(lp);
            et.setHint("Player Name for Slot " + selectedSlots.get(i));
            // The length filter caps input at 20 characters, which matches the "/20" in the
            // counter text.
            et.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(20) });
            android.graphics.drawable.GradientDrawable etBg = new android.graphics.drawable.GradientDrawable();
            etBg.setColor(Color.parseColor("#FFFFFF"));
            etBg.setStroke(2, Color.parseColor("#E0E0E0"));
            etBg.setCornerRadius(24);
            et.setBackground(etBg);
            et.setTextColor(Color.BLACK);
            et.setHintTextColor(Color.parseColor("#71717A"));
            et.setPadding(40, 30, 40, 30);
            et.setTextSize(14);

            TextView counter = new TextView(this);
            LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            countLp.gravity = android.view.Gravity.END;
            countLp.setMargins(0, 8, 16, 0);
            counter.setLayoutParams(countLp);
            counter.setText("0/20");
            counter.setTextColor(Color.parseColor("#71717A"));
            counter.setTextSize(12);

            // Focus changes recolor the border of this field's own drawable; each field has its
            // own etBg, captured by its listener.
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        etBg.setStroke(2, Color.parseColor("#2563EB"));
                    } else {
                        etBg.setStroke(2, Color.parseColor("#1F1F1F"));
                    }
                }
            });

            et.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // s.length() is the text length after the change, so the counter reads "7/20"
                // after seven characters.
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    counter.setText(s.length() + "/20");
                }
                @Override public void afterTextChanged(Editable s) {}
            });

            wrapper.addView(et);
            wrapper.addView(counter);

            namesContainer.addView(wrapper);
            // Fields are added in the same order as selectedSlots, so field i names spot
            // selectedSlots.get(i).
            playerInputs.add(et);
        }
        
        // The balance is stored as text in the "INFO" preferences. It is parsed as a double and
        // truncated, so "150.75" shows as 150, and an unparsable value leaves 0.
        int bal = 0;
        try { 
            bal = (int) Double.parseDouble(getSharedPreferences("INFO", MODE_PRIVATE).getString("Balance", "0")); 
        } catch (Exception ignored) {}
        balanceText.setText(bal + " TK");
        
        int req = entryFee * selectedSlots.size();
        requiredFeeText.setText("Required: " + req + " TK");
    }

    /**
     * Fills the step 3 review panel from the current selection and the typed names. Each target
     * view is optional and is skipped if the layout lacks it.
     */
    private void updateStep3Inputs() {
        TextView gmText = findViewById(R.id.regGameModeText);
        TextView playersText = findViewById(R.id.regPlayersText);
        TextView slotText = findViewById(R.id.regSlotText);
        TextView payableText = findViewById(R.id.regPayableText);

        if (gmText != null) {
            // Sizes 1, 2 and 4 get named labels; any other size, such as 3, shows "3 VS 3".
            if (slotSize == 1) {
                gmText.setText("SOLO");
            } else if (slotSize == 2) {
                gmText.setText("DUO");
            } else if (slotSize == 4) {
                gmText.setText("SQUAD");
            } else {
                gmText.setText(slotSize + " VS " + slotSize);
            }
        }

        if (playersText != null) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < playerInputs.size(); i++) {
                names.append(playerInputs.get(i).getText().toString().trim());
                if (i < playerInputs.size() - 1) names.append("\n");
            }
            playersText.setText(names.toString());
        }

        if (slotText != null) {
            if (slotSize == 1) {
                StringBuilder slotsStr = new StringBuilder("Slot ");
                for (int i = 0; i < selectedSlots.size(); i++) {
                    slotsStr.append(selectedSlots.get(i));
                    if (i < selectedSlots.size() - 1) slotsStr.append(", ");
                }
                slotText.setText(slotsStr.toString());
            } else {
                // All selected spots share one team, so the first one decides it. With slotSize 4
                // and taps 6 then 5, the team is (6 - 1) / 4 + 1 = 2, giving "Slot 2 Position 6,
                // 5". Step 1 guarantees at least one spot, so get(0) has an element here.
                int firstSpot = selectedSlots.get(0);
                int teamSlot = ((firstSpot - 1) / slotSize) + 1;
                
                StringBuilder posStr = new StringBuilder("Position ");
                for (int i = 0; i < selectedSlots.size(); i++) {
                    posStr.append(selectedSlots.get(i));
                    if (i < selectedSlots.size() - 1) posStr.append(", ");
                }
                slotText.setText("Slot " + teamSlot + " " + posStr);
            }
        }

        if (payableText != null) {
            int req = entryFee * selectedSlots.size();
            payableText.setText(req + " TK");
        }
    }

    /**
     * Loads the taken spots for this scrim and rebuilds the grid. The loading view covers step 1
     * until the reply arrives.
     */
    private void fetchSlots() {
        loadingView.setVisibility(View.VISIBLE);
        step1View.setVisibility(View.GONE);

        HashMap<String, Object> map = new HashMap<>();
        map.put("scrim_id", String.valueOf(scrimId));
        netSlots.setParams(map, 0);
        netSlots.startRequestNetwork("POST", Api.getString("Url", "") + "scrim_joiners.php", "", new RequestNetwork.RequestListener() {
            @Override
            public void onResponse(String tag, String response, HashMap<String, Object> headers) {
                loadingView.setVisibility(View.GONE);
                step1View.setVisibility(View.VISIBLE);
                try {
                    JSONObject obj = new JSONObject(response);
                    occupiedSlots.clear();
                    // Accepts either a flat "OccupiedSlots" array of numbers or a "Joiners" array
                    // of objects holding "slot_number". A joiner without a readable number is
                    // skipped rather than failing the whole parse.
                    if (obj.has("OccupiedSlots")) {
                        JSONArray occ = obj.getJSONArray("OccupiedSlots");
                        for (int i=0; i<occ.length(); i++) occupiedSlots.add(occ.getInt(i));
                    } else {
                        JSONArray joiners = obj.getJSONArray("Joiners");
                        for (int i=0; i<joiners.length(); i++) {
                            JSONObject j = joiners.getJSONObject(i);
                            try { occupiedSlots.add(j.getInt("slot_number")); } catch(Exception e){}
                        }
                    }
                    renderSlots();
                } catch (Exception e) {
                    Toast.makeText(ScrimJoinActivity.this, "Error parsing slots", Toast.LENGTH_SHORT).show();
                }
            }
            // On a network error the grid is still built, using occupiedSlots as the last fetch
            // left it, which is empty on the first load.
            @Override public void onErrorResponse(String tag, String message) {
                loadingView.setVisibility(View.GONE);
                step1View.setVisibility(View.VISIBLE);
                renderSlots();
                Toast.makeText(ScrimJoinActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads a JSON object of rule texts keyed by match mode and shows the entry for matchMode, for
     * example the key "Squad" when the Intent gave no mode. A missing key, a parse failure or a
     * network error each put a fixed message in rulesText instead.
     */
    private void fetchRules() {
        String baseUrl = Api.getString("Url", "https://scrims.example/rsv2/user_api/");
        String rulesUrl = baseUrl + "rules.php";
        
        HashMap<String, Object> headers = new HashMap<>();
        // Sends the stored "token" from the "Api" preferences as a bearer Authorization header on
        // the rules request.
        headers.put("Authorization", "Bearer " + Api.getString("token", ""));
        netRules.setHeaders(headers);

        netRules.startRequestNetwork("GET", rulesUrl, "Rules", new RequestNetwork.RequestListener() {
            @Override
            public void onResponse(String tag, String response, HashMap<String, Object> headers) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (matchMode != null && obj.has(matchMode)) {
                        rulesText.setText(obj.getString(matchMode));
                    } else {
                        rulesText.setText("Rules not available for this match.");
                    }
                } catch (Exception e) {
                    rulesText.setText("Failed to parse rules.");
                }
            }

            @Override
            public void onErrorResponse(String tag, String message) {
                rulesText.setText("Failed to load rules. Please check your internet connection.");
            }
        });
    }

    /**
     * Rebuilds the whole grid from totalSlots, slotSize and occupiedSlots, clearing both view maps
     * first so that old views are not restyled later. Solo mode lays out single spots five per
     * row; team modes lay out one card per team, two cards per row.
     */
    private void renderSlots() {
        slotsGrid.removeAllViews();
        spotViews.clear();
        groupViews.clear();

        if (slotSize == 1) {
            slotsGrid.setColumnCount(5);
            for (int i = 1; i <= totalSlots; i++) {
                TextView spot = createSpotView(i);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // A width of 0 with a column weight of 1 makes the grid split each row evenly
                // among its columns.
                params.width = 0;
                params.height = 120;
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                params.setMargins(10, 10, 10, 10);
                spot.setLayoutParams(params);
                slotsGrid.addView(spot);
            }
        } else {
            slotsGrid.setColumnCount(2);
            // Integer division drops leftover spots: 14 spots at size 4 give 3 teams, covering
            // spots 1 to 12.
            int groupCount = totalSlots / slotSize;
            if (groupCount <= 0) groupCount = 12; // Fallback

            for (int i = 1; i <= groupCount; i++) {
                final int teamSlot = i;
                final LinearLayout groupLayout = new LinearLayout(this);
                groupLayout.setOrientation(LinearLayout.VERTICAL);
                android.graphics.drawable.GradientDrawable groupBg = new android.graphics.drawable.GradientDrawable();
                groupBg.setColor(Color.parseColor("#0AFFFFFF")); // White 4%
                groupBg.setStroke(1, Color.parseColor("#1AFFFFFF")); // White 10%
                groupBg.setCornerRadius(24);
                groupLayout.setBackground(groupBg);
                groupLayout.setPadding(20, 20, 20, 20);

                GridLayout.LayoutParams groupParams = new GridLayout.LayoutParams();
                groupParams.width = 0;
                groupParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                groupParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                groupParams.setMargins(16, 16, 16, 16);
                groupLayout.setLayoutParams(groupParams);

                TextView title = new TextView(this);
                title.setText(String.valueOf(teamSlot));
                title.setTextColor(Color.parseColor("#71717A"));
                title.setTextSize(12);
                title.setGravity(android.view.Gravity.CENTER);
                // The tag lets updateSlotUI find this title with findViewWithTag and recolor it.
                title.setTag("title");
                groupLayout.addView(title);

                LinearLayout spotsContainer = new LinearLayout(this);
                spotsContainer.setOrientation(LinearLayout.VERTICAL);
                spotsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                spotsContainer.setPadding(0, 16, 0, 0);

                // This is the team's first spot number. With slotSize 4, team 3 starts at (3 - 1)
                // * 4 + 1 = 9 and holds spots 9 to 12.
                int currentSpotNum = (teamSlot - 1) * slotSize + 1;

                // Teams of four are shown as a 2 by 2 block; every other size is a single row of
                // slotSize spots.
                if (slotSize == 4) {
                    for (int r = 0; r < 2; r++) {
                        LinearLayout row = new LinearLayout(this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        for (int c = 0; c < 2; c++) {
                            row.addView(createSpotView(currentSpotNum++));
                        }
                        spotsContainer.addView(row);
                    }
                } else {
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    for (int c = 0; c < slotSize; c++) {
                        row.addView(createSpotView(currentSpotNum++));
                    }
                    spotsContainer.addView(row);
                }

                groupLayout.addView(spotsContainer);
                groupViews.put(teamSlot, groupLayout);
                slotsGrid.addView(groupLayout);
            }
        }
        updateSlotUI();
    }

    /**
     * Builds one spot and registers it in spotViews under its number. An occupied spot is disabled
     * and gets no click listener. A free spot toggles its place in selectedSlots and then restyles
     * the grid.
     */
    private TextView createSpotView(final int spotNum) {
        TextView spot = new TextView(this);
        spot.setText(String.valueOf(spotNum));
        spot.setTextColor(Color.parseColor("#1A1A1A"));
        spot.setTextSize(14);
        spot.setGravity(android.view.Gravity.CENTER);
        
        android.graphics.drawable.GradientDrawable spotBg = new android.graphics.drawable.GradientDrawable();
        spotBg.setColor(Color.parseColor("#FFFFFF")); 
        spotBg.setStroke(1, Color.parseColor("#E0E0E0"));
        spotBg.setCornerRadius(16);
        spot.setBackground(spotBg);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 100, 1f);
        lp.setMargins(8, 8, 8, 8);
        spot.setLayoutParams(lp);

        // The choice of listener is made only here, so a fresh renderSlots is needed whenever
        // occupiedSlots changes.
        if (occupiedSlots.contains(spotNum)) {
            spot.setEnabled(false);
        } else {
            spot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedSlots.contains(spotNum)) {
                        // Integer.valueOf makes this call List.remove(Object). A plain int would
                        // call remove(index) instead, removing the wrong element or throwing.
                        selectedSlots.remove(Integer.valueOf(spotNum));
                    } else {
                        if (selectedSlots.size() >= slotSize) {
                            Toast.makeText(ScrimJoinActivity.this, "You can select up to " + slotSize + " slots", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The team index is (spot - 1) / slotSize. With slotSize 4, spots 5 and 8
                        // both give 1 and can be combined, but spot 4 gives 0 and is refused.
                        if (!selectedSlots.isEmpty() && (selectedSlots.get(0) - 1) / slotSize != (spotNum - 1) / slotSize) {
                            Toast.makeText(ScrimJoinActivity.this, "You can select spots of one team only", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        selectedSlots.add(spotNum);
                    }
                    updateSlotUI();
                }
            });
        }
        
        spotViews.put(spotNum, spot);
        return spot;
    }

    /**
     * Restyles every group and spot from the current lists; it runs after each tap and after a
     * full render. All groups are reset first, then each selected spot highlights its own group,
     * so only the chosen team stays highlighted.
     */
    private void updateSlotUI() {
        for (LinearLayout group : groupViews.values()) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#FFFFFF")); // White bg for groups
            bg.setStroke(1, Color.parseColor("#E0E0E0"));
            bg.setCornerRadius(24);
            group.setBackground(bg);
            TextView title = group.findViewWithTag("title");
            if (title != null) title.setTextColor(Color.parseColor("#71717A"));
        }

        for (int i = 1; i <= totalSlots; i++) {
            TextView spot = spotViews.get(i);
            if (spot == null) continue;

            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(16);

            // Occupied takes precedence over selected, and both show "-" in place of the number;
            // free spots get their number back.
            if (occupiedSlots.contains(i)) {
                bg.setColor(Color.parseColor("#FFE4E6"));
                bg.setStroke(1, Color.parseColor("#FDA4AF"));
                spot.setText("-");
                spot.setTextColor(Color.parseColor("#E11D48"));
            } else if (selectedSlots.contains(i)) {
                bg.setColor(Color.parseColor("#9C27B0")); 
                bg.setStroke(0, Color.TRANSPARENT);
                spot.setText("-");
                spot.setTextColor(Color.WHITE);

                int teamSlot = ((i - 1) / slotSize) + 1;
                LinearLayout group = groupViews.get(teamSlot);
                if (group != null) {
                    android.graphics.drawable.GradientDrawable gBg = new android.graphics.drawable.GradientDrawable();
                    gBg.setColor(Color.parseColor("#F3EDF7")); // Light purple bg when selected
                    gBg.setStroke(3, Color.parseColor("#9C27B0")); // Purple border
                    gBg.setCornerRadius(24);
                    group.setBackground(gBg);
                    TextView title = group.findViewWithTag("title");
                    if (title != null) title.setTextColor(Color.parseColor("#9C27B0"));
                }
            } else {
                bg.setColor(Color.parseColor("#FFFFFF")); 
                bg.setStroke(1, Color.parseColor("#E0E0E0"));
                spot.setText(String.valueOf(i));
                spot.setTextColor(Color.BLACK);
            }
            spot.setBackground(bg);
        }
    }

    /**
     * Shows only the panel for currentStep and sets the Next label. Step circles up to and
     * including the current step are filled, and later ones are gray.
     */
    private void updateUIForStep() {
        step1View.setVisibility(currentStep == 1 ? View.VISIBLE : View.GONE);
        step2View.setVisibility(currentStep == 2 ? View.VISIBLE : View.GONE);
        step3View.setVisibility(currentStep == 3 ? View.VISIBLE : View.GONE);
        step4View.setVisibility(currentStep == 4 ? View.VISIBLE : View.GONE);
        
        nextBtn.setText(currentStep == 4 ? "Confirm Join" : "Next");
        
        android.graphics.drawable.GradientDrawable activeCircle = new android.graphics.drawable.GradientDrawable();
        activeCircle.setColor(Color.parseColor("#9C27B0"));
        activeCircle.setCornerRadius(100);
        
        android.graphics.drawable.GradientDrawable inactiveCircle = new android.graphics.drawable.GradientDrawable();
        inactiveCircle.setColor(Color.parseColor("#E0E0E0"));
        inactiveCircle.setCornerRadius(100);
        
        step1.setBackground(currentStep >= 1 ? activeCircle : inactiveCircle);
        step1.setTextColor(Color.parseColor(currentStep >= 1 ? "#FFFFFF" : "#71717A"));
        step2.setBackground(currentStep >= 2 ? activeCircle : inactiveCircle);
        step2.setTextColor(Color.parseColor(currentStep >= 2 ? "#FFFFFF" : "#71717A"));
        step3.setBackground(currentStep >= 3 ? activeCircle : inactiveCircle);
        step3.setTextColor(Color.parseColor(currentStep >= 3 ? "#FFFFFF" : "#71717A"));
        step4.setBackground(currentStep >= 4 ? activeCircle : inactiveCircle);
        step4.setTextColor(Color.parseColor(currentStep >= 4 ? "#FFFFFF" : "#71717A"));
    }

    /**
     * Sends the join request with names joined by ", " and spots joined by ",", both in tap order:
     * spots 5 then 6 give "5,6". The username comes from the "Auth" preferences.
     */
    private void joinScrim() {
        loadingView.setVisibility(View.VISIBLE);
        step4View.setVisibility(View.GONE);
        
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < playerInputs.size(); i++) {
            names.append(playerInputs.get(i).getText().toString().trim());
            if (i < playerInputs.size() - 1) names.append(", ");
        }

        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < selectedSlots.size(); i++) {
            slots.append(selectedSlots.get(i));
            if (i < selectedSlots.size() - 1) slots.append(",");
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("scrim_id", String.valueOf(scrimId));
        map.put("slot_number", slots.toString());
        map.put("player_names", names.toString());
        map.put("username", Auth.getString("username", ""));
        map.put("mode", matchMode);
        map.put("title", matchTitle);
        map.put("entryfee", String.valueOf(entryFee));

        netJoin.setParams(map, 0);
        netJoin.startRequestNetwork("POST", Api.getString("Url", "") + "join_scrim.php", "", new RequestNetwork.RequestListener() {
            @Override
            public void onResponse(String tag, String response, HashMap<String, Object> headers) {
                loadingView.setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(response);
                    // A reply without "status" throws and lands in the catch, which puts step 4
                    // back on screen.
                    if (obj.getString("status").equals("success")) {
                        Toast.makeText(ScrimJoinActivity.this, "Joined successfully!", Toast.LENGTH_SHORT).show();
                        // On success the wizard resets to step 1 and refetches the slots, so the
                        // spots just taken show as occupied.
                        currentStep = 1;
                        selectedSlots.clear();
                        playerInputs.clear();
                        if(namesContainer != null) namesContainer.removeAllViews();
                        fetchSlots();
                        updateUIForStep();
                    } else {
                        // Any other status shows the server's "message" and returns to step 4 with
                        // the entered data kept, so the user can submit again.
                        Toast.makeText(ScrimJoinActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                        step4View.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Toast.makeText(ScrimJoinActivity.this, "Error processing response", Toast.LENGTH_SHORT).show();
                    step4View.setVisibility(View.VISIBLE);
                }
            }
            // A network failure also restores step 4 without clearing the selection or the names.
            @Override public void onErrorResponse(String tag, String message) {
                loadingView.setVisibility(View.GONE);
                step4View.setVisibility(View.VISIBLE);
                Toast.makeText(ScrimJoinActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
