package com.zalrato.parents.whitelabel;

// "geracao" is the build flavor of this app
public final class DEWhiteLabelFactory {

    /**
     * Every check in this class reads these fields on each call, so the values here decide which
     * label gets built.
     */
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
     * Builds a fresh default label on every call. Per-flavor labels call this to delegate their
     * shared behaviour.
     */
    static DEWhiteLabelInterface getWhiteLabelDefault()
    {
        return new DEWhiteLabelDefault();
    }

    /**
     * Tests each flavor in order and returns the first match. "geracao" equals none of the
     * constants as assigned above, so the chain falls through to the default label. A new flavor
     * needs both a constant and a branch here.
     */
    public static DEWhiteLabelInterface getWhiteLabel() {

        if ("geracao".equals(FLAVOR_FUNDAMENTAL)) {
            return new DEWhiteLabelFundamental();
        }
        else if ("geracao".equals(FLAVOR_UNIFICADO)) {
            return new DEWhiteLabelUnificado();
        }
        else if ("geracao".equals(FLAVOR_SOLEIL)) {
            return new DEWhiteLabelSoleil();
        }
        else if ("geracao".equals(FLAVOR_ESTRELA_DO_SABER)) {
            return new DEWhiteLabelEstrelaDoSaber();
        }
        else if ("geracao".equals(FLAVOR_NOSSO_FRUTO)) {
            return new DEWhiteLabelNossoFruto();
        }
        else if ("geracao".equals(FLAVOR_PSP)) {
            return new DEWhiteLabelPSP();
        }
        else if ("geracao".equals(FLAVOR_REDEDALTRO)) {
            return new DEWhiteLabelRedeDaltro();
        }

        else if ("geracao".equals(FLAVOR_ESCOLABC)) {
            return new DEWhiteLabelEscolaBC();
        }
        else if ("geracao".equals(FLAVOR_MIGUELCERVANTES)) {
            return new DEWhiteLabelMiguelCervantes();
        }
        else if ("geracao".equals(FLAVOR_CEBEMVIVER)) {
            return new DEWhiteLabelBemViver();
        }
        else if ("geracao".equals(FLAVOR_AMIGUINHOSPRACA)) {
            return new DEWhiteLabelAmiguinhosPraca();
        }
        else if ("geracao".equals(FLAVOR_MONTEALEGRE)) {
            return new DEWhiteLabelMonteAlegre();
        }
        else if ("geracao".equals(FLAVOR_COMECOLEME)) {
            return new DEWhiteLabelComecoLeme();
        }
        else if ("geracao".equals(FLAVOR_FLORESTAENCANTADA)) {
            return new DEWhiteLabelFlorestaEncantada();
        }
        else if ("geracao".equals(FLAVOR_TOMJERRY)) {
            return new DEWhiteLabelTomJerry();
        }
        else if ("geracao".equals(FLAVOR_EGALITE)) {
            return new DEWhiteLabelEgalite();
        }
        else if ("geracao".equals(FLAVOR_OMEGA)) {
            return new DEWhiteLabelOmega();
        }
        else if ("geracao".equals(FLAVOR_CRISTATRINDADE)) {
            return new DEWhiteLabelCristaTrindade();
        }
        else if ("geracao".equals(FLAVOR_ATELIEBAMBU)) {
            return new DEWhiteLabelAtelieBambu();
        }
        return new DEWhiteLabelDefault();
    }

    /**
     * True only for flavors absent from this list. The list contains "geracao" itself, so this
     * build gets false.
     */
    public static boolean isCustomBundleApp()
    {
        return !"geracao".equals("infantil") &&
                !"geracao".equals("fundamental") &&
                !"geracao".equals("unificado") &&
                !"geracao".equals("estreladosaber") &&
                !"geracao".equals("psp") &&
                !"geracao".equals("tistu") &&
                !"geracao".equals("domboscosjc") &&
                !"geracao".equals("eba") &&
                !"geracao".equals("geracao") &&
                !"geracao".equals("redem2") &&
                !"geracao".equals("nossofruto") &&
                !"geracao".equals("soleil");
    }

    /**
     * With the value assigned above, this build gets false.
     */
    public static boolean isUnificado()
    {
        return "geracao".equals(FLAVOR_UNIFICADO);
    }

    /**
     * "infantil" has no constant and no branch in getWhiteLabel and is matched only here. For this
     * build both tests are false.
     */
    public static boolean isDefault()
    {
        return "geracao".equals(FLAVOR_FUNDAMENTAL) || "geracao".equals("infantil");
    }



}
