/*
 * Edits a truck number. Confirming stores the trimmed input in F.carno, while back leaves F.carno
 * unchanged. Both then start BDCarActivity and finish this screen, and initial() prefills the
 * field from F.carno.
 */
package com.example.achc.achcywapptest.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.utils.F;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * 功能描述：输入车号。BDCarActivity 打开它后会关闭自己；这里把车号放进 F.carno 再打开 BDCarActivity，
 * 由它的 onResume 从 F 填回车队和车号。
 */
public class BDCarNoActivity extends BaseActivity {
    @BindView(R.id.et_carno)
    EditText etCarno;
    @BindView(R.id.bt_carno)
    Button btCarno;
    @BindView(R.id.back)
    ImageButton back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truckcarno);
        ButterKnife.bind(this);
        // initial() writes to etCarno, so it must run after ButterKnife.bind has set that field.
        initial();
        btCarno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input made only of spaces trims to an empty string, and that empty string is
                // what gets stored.
                F.carno = etCarno.getText().toString().trim();
                backToCar();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToCar();
            }
        });
    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();
        setToolbarTitle(getString(R.string.toolbartitle_carno));
        setToolbarNavIcon(R.mipmap.back100);
        etCarno.setText(F.carno);
    }

    private void backToCar() {
        Intent intent = new Intent(BDCarNoActivity.this, BDCarActivity.class);
        startActivity(intent);
        // finish() drops this screen, so pressing back on the new BDCarActivity does not come back
        // here.
        finish();
    }
}
