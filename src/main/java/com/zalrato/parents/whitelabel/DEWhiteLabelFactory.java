/*
 * Picks the white-label behaviour object for the current build by comparing the compile-time
 * flavor string in BuildConfig.FLAVOR against the flavor constants below. getWhiteLabel walks the
 * comparisons in a fixed order and returns a new instance on every call, falling back to
 * DEWhiteLabelDefault when no flavor matches. The remaining static predicates answer flavor
 * questions directly without building an object. Flavor classes that reuse the base behaviour call
 * getWhiteLabelDefault to delegate individual methods.
 */
package com.zalrato.parents.whitelabel;

import com.zalrato.parents.BuildConfig;

// "geracao" is the build flavor of this app
public final class DEWhiteLabelFactory {

    public static String FLAVOR_FUNDAMENTAL = "fundamental";
    public static String FLAVOR_UNIFICADO = "unificado";
    public static String FLAVOR_SOLEIL = "soleil";
    public static String FLAVOR_ESTRELA_DO_SABER = "estreladosaber";
    public static String FLAVOR_NOSSO_FRUTO = "nossofruto";
    public static String FLAVOR_PSP = "psp";
    public static String FLAVOR_REDEDALTRO = "rededaltro";
    public static String FLAVOR_ESCOLABC = "escolabc";
    public static String FLAVOR_MIGUELCERVANTES = "miguelcervantes";
    public static String FLAVOR_CEBEMVIVER = "cebemviver";
    public static String FLAVOR_AMIGUINHOSPRACA = "amiguinhospraca";
    public static String FLAVOR_MONTEALEGRE = "montealegre";
    public static String FLAVOR_COMECOLEME = "comecoleme";
    public static String FLAVOR_FLORESTAENCANTADA = "florestaencantada";
    public static String FLAVOR_TOMJERRY = "tomjerry";
    public static String FLAVOR_EGALITE = "egalite";
    public static String FLAVOR_OMEGA = "omega";
    public static String FLAVOR_CRISTATRINDADE = "cristatrindade";
    public static String FLAVOR_ATELIEBAMBU = "ateliebambu";
    public static String FLAVOR_FAVODEMEL = "favodemel";

    /**
     * Package-private helper that builds a fresh default instance on each call; flavor classes in
     * this package use it to forward the methods they do not customise.
     */
    static DEWhiteLabelInterface getWhiteLabelDefault()
    {
        return new DEWhiteLabelDefault();
    }

    /**
     * Nothing is cached, so each call returns a new object and no state set on one result is seen
     * by later callers. Example: with flavor "soleil", the first two comparisons fail and the
     * third returns a DEWhiteLabelSoleil.
     */
    public static DEWhiteLabelInterface getWhiteLabel() {

        // The comparisons are called on BuildConfig.FLAVOR, so a flavor name must match a constant
        // exactly, including case.
        if (BuildConfig.FLAVOR.equals(FLAVOR_FUNDAMENTAL)) {
            return new DEWhiteLabelFundamental();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_UNIFICADO)) {
            return new DEWhiteLabelUnificado();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_SOLEIL)) {
            return new DEWhiteLabelSoleil();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_ESTRELA_DO_SABER)) {
            return new DEWhiteLabelEstrelaDoSaber();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_NOSSO_FRUTO)) {
            return new DEWhiteLabelNossoFruto();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_PSP)) {
            return new DEWhiteLabelPSP();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_REDEDALTRO)) {
            return new DEWhiteLabelRedeDaltro();
        }

        else if (BuildConfig.FLAVOR.equals(FLAVOR_ESCOLABC)) {
            return new DEWhiteLabelEscolaBC();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_MIGUELCERVANTES)) {
            return new DEWhiteLabelMiguelCervantes();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_CEBEMVIVER)) {
            return new DEWhiteLabelBemViver();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_AMIGUINHOSPRACA)) {
            return new DEWhiteLabelAmiguinhosPraca();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_MONTEALEGRE)) {
            return new DEWhiteLabelMonteAlegre();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_COMECOLEME)) {
            return new DEWhiteLabelComecoLeme();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_FLORESTAENCANTADA)) {
            return new DEWhiteLabelFlorestaEncantada();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_TOMJERRY)) {
            return new DEWhiteLabelTomJerry();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_EGALITE)) {
            return new DEWhiteLabelEgalite();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_OMEGA)) {
            return new DEWhiteLabelOmega();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_CRISTATRINDADE)) {
            return new DEWhiteLabelCristaTrindade();
        }
        else if (BuildConfig.FLAVOR.equals(FLAVOR_ATELIEBAMBU)) {
            return new DEWhiteLabelAtelieBambu();
        }
        // Any flavor without a branch above ends here, including "infantil" and the other flavors
        // named only in isCustomBundleApp.
        return new DEWhiteLabelDefault();
    }

    /**
     * True only when the flavor is none of the twelve literals listed. Example: "rededaltro" is
     * not in the list, so it gives true, while "soleil" gives false. Several of these literals
     * have no matching constant in this class.
     */
    public static boolean isCustomBundleApp()
    {
        return !BuildConfig.FLAVOR.equals("infantil") &&
                !BuildConfig.FLAVOR.equals("fundamental") &&
                !BuildConfig.FLAVOR.equals("unificado") &&
                !BuildConfig.FLAVOR.equals("estreladosaber") &&
                !BuildConfig.FLAVOR.equals("psp") &&
                !BuildConfig.FLAVOR.equals("tistu") &&
                !BuildConfig.FLAVOR.equals("domboscosjc") &&
                !BuildConfig.FLAVOR.equals("eba") &&
                !BuildConfig.FLAVOR.equals("geracao") &&
                !BuildConfig.FLAVOR.equals("redem2") &&
                !BuildConfig.FLAVOR.equals("nossofruto") &&
                !BuildConfig.FLAVOR.equals("soleil");
    }

    public static boolean isUnificado()
    {
        return BuildConfig.FLAVOR.equals(FLAVOR_UNIFICADO);
    }

    /**
     * Two flavors count as default here, but getWhiteLabel builds different objects for them:
     * "fundamental" gives DEWhiteLabelFundamental, and "infantil" falls through to
     * DEWhiteLabelDefault.
     */
    public static boolean isDefault()
    {
        return BuildConfig.FLAVOR.equals(FLAVOR_FUNDAMENTAL) || BuildConfig.FLAVOR.equals("infantil");
    }



}
