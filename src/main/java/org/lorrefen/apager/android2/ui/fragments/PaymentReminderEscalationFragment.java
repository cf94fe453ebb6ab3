package org.lorrefen.apager.android2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.lorrefen.apager.android2.R;

/**
 * Warning panel of the alert list while the FE2 system is in a payment reminder. The argument
 * "escalationLevel" (1 or 2) selects the text; the host opens the service message on a click.
 */
public class PaymentReminderEscalationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_reminder_escalation_fragment, container, false);

        int escalationLevel = getArguments() != null ? getArguments().getInt("escalationLevel", 0) : 0;
        TextView textViewPaymentReminder = view.findViewById(R.id.textViewPaymentReminderEscalation);
        textViewPaymentReminder.setText(escalationLevel == 2
                ? R.string.payment_reminder_escalation_level_2
                : R.string.payment_reminder_escalation_level_1);
        return view;
    }

    public PaymentReminderEscalationFragment() {
    }
}
