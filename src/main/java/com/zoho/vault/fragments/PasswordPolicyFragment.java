/*
 * Shows the rules of one password policy in a fragment. The first onCreateView inflates the
 * layout, binds its TextViews, reads the "policyId" argument and starts GetPwdPolicyFromDB with
 * this fragment as callback. The task reports back through onFinishTask, which copies the values
 * into fields and has showPolicy write them to the views. The inflated view is kept in a field, so
 * later onCreateView calls reuse it without fetching again. Every onCreateView call replays the
 * container's entry animation.
 */
package com.zoho.vault.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.asynctasks.GetPwdPolicyFromDB;
import com.zoho.vault.util.VaultDelegate;

public class PasswordPolicyFragment extends Fragment implements GetPwdPolicyFromDB.ActivityCallback
{

    private View pwd_policy_view = null;
    LinearLayout mContainer;
    TextView pwd_name_text, pwd_desc_text, pwd_age_text,pwd_min_len,pwd_max_len,not_reqd_char,pwd_begin,pwd_mixed, pwd_numerals,pwd_spl,pwd_spl_no;
    int min,max,spl_no,pwd_age,pwd_length=0;
    Long policyId;
    String begin,numerals,spl_char_reqd,char_not_allowed,mixed,pwd_name,pwd_desc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // First creation only: initViews must run before fetchPolicy, because it sets policyId.
        if(pwd_policy_view == null) {

                // Inflated with a null parent because the framework attaches the returned view to
                // the container itself.
                pwd_policy_view = inflater.inflate(R.layout.layout_password_policy, null);
                initViews();
                fetchPolicy();
        }

        else {
            // A view can have only one parent, and adding a view that is still attached throws
            // IllegalStateException, so the cached view is detached before it is returned.
            if (pwd_policy_view.getParent() != null) {
                ((ViewGroup) pwd_policy_view.getParent()).removeView(pwd_policy_view);
                animateContainer();
                return pwd_policy_view;
            }

        }
        animateContainer();
        return pwd_policy_view;
    }

    private void initViews()
    {
        pwd_name_text = (TextView) pwd_policy_view.findViewById(R.id.pwd_name);
        pwd_name_text.setSelected(true);
        pwd_desc_text = (TextView) pwd_policy_view.findViewById(R.id.pwd_desc);
        pwd_desc_text.setSelected(true);
        pwd_age_text = (TextView) pwd_policy_view.findViewById(R.id.pwd_age_text);
        pwd_min_len = (TextView) pwd_policy_view.findViewById(R.id.pwd_min_length);
        pwd_max_len = (TextView) pwd_policy_view.findViewById(R.id.pwd_max_length);
        not_reqd_char = (TextView) pwd_policy_view.findViewById(R.id.char_not_allowed);
        pwd_begin = (TextView) pwd_policy_view.findViewById(R.id.pwd_begin_with_alpha);
        pwd_mixed = (TextView) pwd_policy_view.findViewById(R.id.pwd_mixed_case);
        pwd_numerals = (TextView) pwd_policy_view.findViewById(R.id.pwd_numerals);
        pwd_spl = (TextView) pwd_policy_view.findViewById(R.id.pwd_spl_characters);
        pwd_spl_no = (TextView) pwd_policy_view.findViewById(R.id.pwd_no_of_spl_char);
        mContainer = (LinearLayout)pwd_policy_view.findViewById(R.id.container);
        // Needs arguments that are not null; if "policyId" is absent, getLong returns 0.
        policyId = getArguments().getLong("policyId");
    }

    private void animateContainer(){
        mContainer.setVisibility(View.VISIBLE);
        // The animation needs a Context, so it is skipped while detached, but the container is
        // still made visible.
        if(getActivity() != null) {
            Animation containerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_edit_secret);
            containerAnimation.setDuration(300);
            mContainer.startAnimation(containerAnimation);
        }
    }

    private  void fetchPolicy()
    {
        // This fragment is the callback, so results arrive in onFinishTask and are not returned
        // here.
        GetPwdPolicyFromDB policy = new GetPwdPolicyFromDB(this,policyId);
        policy.execute();
    }

    @Override
    public void onFinishTask(int min, int max, int spl_no, String begin, String numerals, String mixed, String spl_char_reqd, String pwd_name, String pwd_desc, int age, String char_not_allowed)
    {

        this.min = min;
        this.max = max;
        this.begin = begin;
        this.numerals = numerals;
        this.spl_char_reqd = spl_char_reqd;
        this.char_not_allowed = char_not_allowed;
        this.mixed = mixed;
        this.spl_no = spl_no;
        this.pwd_desc = pwd_desc;
        this.pwd_name = pwd_name;
        this.pwd_age = age;
        // pwd_length simply copies the minimum length.
        this.pwd_length = min;
        showPolicy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The casts assume the host is an ActionBarActivity with a support action bar; an empty
        // subtitle clears any earlier one.
        if(getActivity() != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(VaultDelegate.dINSTANCE.getResources().getString(R.string.pwd_policy));
            ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle("");
        }
    }

    private void showPolicy()
    {
        pwd_name_text.setText(pwd_name);
        pwd_desc_text.setSelected(true);
        pwd_desc_text.setText(pwd_desc);
        // Numbers are concatenated with "" because setText(int) would treat them as a resource id.
        // For the strings, a null value shows as "null".
        pwd_min_len.setText("" + min);
        pwd_max_len.setText(""+max);
        pwd_begin.setText(""+begin);
        pwd_mixed.setText(""+mixed);
        not_reqd_char.setText(""+char_not_allowed);
        pwd_numerals.setText(""+numerals);
        pwd_spl.setText(""+spl_char_reqd);
        pwd_spl_no.setText(""+spl_no);
        pwd_age_text.setText(""+this.pwd_age);

    }

}
