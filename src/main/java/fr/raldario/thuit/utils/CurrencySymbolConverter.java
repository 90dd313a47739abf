package fr.raldario.thuit.utils;

import android.content.Context;

import fr.raldario.thuit.R;

import java.util.Currency;
import java.util.Locale;

/**
 * Donne l'image du symbole de la monnaie de la langue de l'appareil (remboursement des analyses).
 */
public class CurrencySymbolConverter {

    private final Context mContext;

    public CurrencySymbolConverter(Context pContext) {
        mContext = pContext;
    }

    /**
     * @return l'identifiant de l'image de la monnaie du pays de la configuration ; l'euro quand le
     * pays n'a pas de monnaie connue
     */
    public int getImageWithLocal() {
        Locale locale = mContext.getResources().getConfiguration().getLocales().get(0);
        String code = "EUR";
        try {
            Currency currency = Currency.getInstance(locale);
            if (currency != null) {
                code = currency.getCurrencyCode();
            }
        } catch (IllegalArgumentException e) {
            // language without a country: the default stays
        }
        switch (code) {
            case "GBP":
                return R.drawable.ic_currency_pound;
            case "USD":
            case "CAD":
            case "AUD":
                return R.drawable.ic_currency_dollar;
            default:
                return R.drawable.ic_currency_euro;
        }
    }
}
