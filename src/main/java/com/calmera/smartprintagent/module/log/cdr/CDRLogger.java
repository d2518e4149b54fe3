/*
 * Builds one semicolon-separated line from an optional label and any number of string values, and
 * writes it at info level through the SLF4J logger the caller passes in. All callers share one
 * instance, created on first use.
 */
package com.calmera.smartprintagent.module.log.cdr;

import org.slf4j.Logger;

/**
 * <p><strong>CDRLogger</strong> est une classe utilitaire permettant d'enregistrer
 * les données de type <em>Call Data Record</em> (CDR) via SLF4J.</p>
 *
 * <b><u>Description :</u></b>
 * <p><br>
 *     Cette classe fournit une méthode pour formater et écrire les informations
 *     CDR dans les logs.
 *     Le format des données est structuré avec des champs séparés par des points-virgules (<code>;</code>).
 * </p>
 *
 * <b><u>Exemple d'utilisation :</u></b>
 * <p><br>
 * <pre>{@code
 * CDRLogger.getInstance().log(logger, "Document traitée", docId, originalUri, destinationUri);
 * }</pre>
 * </p>
 * <p>Cela produira une ligne de log sous la forme :</p>
 * <pre>{@code
 * ;Document traitée;123;/originalUri;/destinationUri
 * }</pre>
 *
 * @see org.slf4j.Logger
 */
public class CDRLogger {
	private static CDRLogger instance = null;

	private CDRLogger() {}

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static CDRLogger getInstance() {
		if (instance == null) {
			instance =  new CDRLogger();
		}
		return instance;
	}

	/**
	 * Log une ligne au format CDR avec un label et des paramètres libres.
	 *
	 * @param logger L'instance du logger (slf4j) à utiliser pour l'enregistrement.
	 * @param cdrLabel Le libellé principal du log CDR (ex. nom du traitement ou action).
	 * @param cdrParams Tableau de chaînes représentant les paramètres additionnels à inclure
	 *                  dans la ligne de log. Peut être vide ou contenir des éléments nullables.
	 */

	public  void log(Logger logger, String cdrLabel, String... cdrParams) {
		// Every field, the label included, is preceded by a semicolon, so the line starts with
		// one: label "A" with params "1" and "2" gives ";A;1;2".
		String cdrEntry = "";
		String SEMICOLON = ";";

		// A null label adds nothing, not even an empty field.
		if (cdrLabel != null) {
			cdrEntry += SEMICOLON + cdrLabel;
		}

		for (String cdrParam : cdrParams) {
			// A null param still adds its semicolon, so later fields keep their positions: params
			// "1", null, "3" give ";1;;3".
			cdrEntry = cdrParam != null ? cdrEntry + SEMICOLON + cdrParam : cdrEntry + SEMICOLON;
		}

			logger.info(cdrEntry);

	}
}
