/*
 * Defines the numeric status codes passed around the program: 0 for success, -1 for a generic
 * error, and positive codes grouped by range. The ranges cover the API and server setup around
 * 100, certificates and parsing at 200 and 300 (the 300s also holding OCSP and CRL checks), proxy
 * and socket at 420, smartcards at 600, accounts and missing input from 1000, data and cipher
 * errors from 2000, organisations, CRLs and signature verification at 3000 and 4000, and then
 * mobile authentication, replication, portal and geo-IP codes from 4200 to 4602. The numbers are
 * not contiguous, and one value is defined twice under different names.
 */
package welroren.secpki.types;

/**
 * Interface fields are implicitly public, static and final, so each value is a compile-time
 * constant inlined into the classes that use it; renumbering a code requires recompiling those
 * callers.
 */
public interface SecPKIStatus {
	final int ERROR = -1;
	
	/**
	 * Success is zero; every failure code here is nonzero, with -1 as the only negative one.
	 */
	final int OK = 0; 
	final int ERR_NOTFOUND_IN_DB = 2;
	final int ERR_AUTHENTIFICATION = 9;
	final int ERR_NOTLICENCED = 15;
	
	/**
	 * Codes 101 to 106 report API state and request problems, and 110 to 117 report missing server
	 * or port settings, field values, database consistency, self-check and mail delivery.
	 */
	final int ERR_SECPKIAPI_NOTINIT = 101;
	final int ERR_SECPKIAPI_COMMUNICATION = 102;
	final int ERR_SECPKIAPI_SYSTEM = 103;
	final int ERR_SECPKIAPI_ACCESSDENIED = 104;
	final int ERR_SECPKIAPI_MISSINGREQOBJECT = 105;
	final int ERR_SECPKIAPI_UNKNOWN_TYPE = 106;

	final int ERR_SECPKISERVER_NOTDEFINED = 110;
	final int ERR_SECPKI_PORT_NOTDEFINED = 111;
	final int ERR_MISSINGREQFIELDVALUE = 112;
	final int ERR_REQFIELDVALUE = 114;
	final int ERR_DB_INCONSISTENT = 115;
	final int ERR_SELF_CHECK = 116;
	final int ERR_EMAIL_SENT_FAILED = 117;

	final int ERR_CERTIFICATE_WRONG_TYPE = 201;
	final int ERR_CERTIFICATE_NOT_AVAILABLE = 202;
	final int ERR_ATTRIBUTECERT_NOT_AVAILABLE = 203;

	final int ERR_CERT_NOT_PARSABLE = 301;
	final int ERR_CERT_FILE_NOT_READABLE = 302;
	final int ERR_SIGNED_DATA_NOT_PARSABLE = 303;
	final int ERR_CERT_CHAIN_NOT_VALIDATED = 304;
	
	// Errors about OCSP and certificate issues
	final int ERR_OCSP_REQUEST_HASH = 305;
	final int ERR_PRIV_KEY_NOT_READABLE = 306;
	final int ERR_OCSP_RESPONSE_VERIFY_FAILED = 307;
	final int ERR_OCSP_RESPONSE_STATUS_NOT_OK = 308;
	final int ERR_OCSP_RESPONSE_CERTID_MISMATCH = 309;
	final int ERR_OCSP_RESPONSE_TOO_OLD = 310;
	final int ERR_OCSP_RESPONSE_CERT_CHAIN_NOT_VALIDATED = 311;
	final int ERR_OCSP_SERVER_CONNECT_ERROR = 313;
	final int ERR_OCSP_RESPONSE_NOT_PARSABLE = 314;
	final int ERR_PKCS7_SIG_WRONG = 315;
	final int ERR_OCSP_SERVER_FOR_CA_NOT_KNOWN = 316;
	final int ERR_CRL_CERT_REVOKED = 317;
	final int ERR_OCSP_SERVICE_NOT_AVAILABLE = 318;
	final int ERR_OCSP_RESPONSE_STATUS_UNKNOWN = 319;
	final int ERR_SIGNED_CONTENT_MISSING = 320;
	final int ERR_MISSING_NON_REPUDIATION_FLAG = 323;
	/**
	 * Shares 307 with ERR_OCSP_RESPONSE_VERIFY_FAILED, so a received code of 307 cannot tell the
	 * two apart, and a switch cannot list both names as case labels.
	 */
	final int ERR_OCSP_RESPONSE_ARCHIVE_CUT_OFF_TOO_LATE = 307; // same as ...VERIFY_FAILED
	// END

	final int ERR_PROXY_EOF = 420;
	/**
	 * Codes 420 to 423 cover proxy connections and a socket closed before the request.
	 */
	final int ERR_PROXY_PASSWORD_REQUIRED = 421;
	final int ERR_PROXY_RESPONSE_NOT_OK = 422;
	final int ERR_SOCKET_CLOSED_BEFORE_REQUEST = 423;

	/**
	 * Smartcard and reader conditions run from 600 to 617; ERR_ABORT (615) sits inside this block.
	 */
	final int ERR_SMARTCARD_NOTFOUND = 600;
	final int ERR_SMARTCARD_PCSC_NOTFOUND = 601;
	final int ERR_SMARTCARD_SIGN_CANCELED = 602;
	final int ERR_SMARTCARD_WRONG_PIN = 603;
	final int ERR_SMARTCARD_READER_NOTFOUND = 605;
	final int ERR_SMARTCARD_NOT_KNOWN = 606;
	final int ERR_SMARTCARD_DRIVER_CHECKSUM_WRONG = 608;
	final int ERR_SMARTCARD_READER_UNSUPPORTED_FIRMWARE = 609;
	final int ERR_SMARTCARD_INITIAL_PIN = 611;
	final int ERR_SMARTCARD_REMOVED = 613;
	final int ERR_SMARTCARD_COMMAND_ERROR = 614;
	final int ERR_ABORT = 615;
	final int ERR_SMARTCARD_PIN_CANCELED = 616;
	final int ERR_SMARTCARD_PIN_TIMEOUT = 617;

	final int ERR_APPLICATION_AUTHENTICATION = 1000;
	
	/**
	 * Account codes run from 1010 to 1020, followed by missing or out-of-range input fields from
	 * 1032 to 1201.
	 */
	final int ERR_ACCOUNTNUMBER_MISSING = 1010;
	final int ERR_ACCOUNT_ALREADYEXIST = 1011;
	final int ERR_ACCOUNT_NOTFOUND = 1013;
	final int ERR_ACCOUNT_LOCKED = 1014;
	final int ERR_ACCOUNT_PIN_VALIDATION = 1016;
	final int ERR_ACCOUNT_NOTACTIVE = 1018;
	final int ERR_ACCOUNT_GRANT_ACCESS = 1019;
	final int ERR_ACCOUNT_HAS_REQUESTED_STATE_ALREADY = 1020;
	
	final int ERR_PIN_MISSING = 1032;
	final int ERR_MINPINLENGTH = 1034;
	final int ERR_MAXPINLENGTH = 1035;
	final int ERR_DESCRIPTION_MISSING = 1040;
	final int ERR_SELECTIONMODE_MISSING = 1050;
	final int ERR_DATEFROM_MISSING = 1070;
	final int ERR_DATETO_MISSING = 1071;
	final int ERR_MAXELEMENTS_MISSING = 1080;
	final int ERR_ORGID_MISSING = 1200;
	final int ERR_ORG_NOT_FOUND = 1201;
		
	/**
	 * The 2000 block covers access to data items, certificate, PIN and algorithm problems,
	 * unreadable data and timestamps, cipher failures and memory.
	 */
	final int ERR_DATAITEM_ACCESS_DENIED = 2000;	
	final int ERR_CERTIFICATE_UNKNOWN = 2001;
	final int ERR_PINAUTH_INVALID = 2002;
	final int ERR_DATAPROCESS_ACCESS_DENIED = 2003;
	final int ERR_SIGNEDDATA_UNREADABLE = 2005;
	final int ERR_ALGORITHM_UNKNOWN = 2006;
	final int ERR_TLS_SESSION_NOTFOUND = 2008;
	final int ERR_DATA_UNREADABLE = 2009;
	final int ERR_NUMBER_TOO_BIG = 2010;
	final int ERR_CIPHER_FAILED = 2011;
	final int ERR_CIPHER_NOT_ALLOWED_YET = 2012;
	final int ERR_OBJECT_ALREADY_EXIST = 2013;
	final int ERR_CERTIFICATE_NOT_VALID = 2015;
	final int ERR_TIMESTAMP_UNREADABLE = 2016;
	final int ERR_NOT_ENOUGH_MEMORY = 2017;
	
	final int ERR_ORG_ALREADYEXIST = 3000;
	/**
	 * The 4000 to 4017 codes cover certificates and CRL retrieval and validity, and 4030 to 4046
	 * cover signature, hash and timestamp verification.
	 */
	final int ERR_CERT_NOT_ALLOWED = 4002;
	final int ERR_UNKNOWN_CRL_ISSUER = 4003;
	final int ERR_CRL_EXISTS = 4004;
	final int ERR_ADMIN_DATA_MISSING = 4005;
	final int ERR_CRL_URL_NOT_DEFINED = 4006;
	final int ERR_CRL_CONNECTION_REFUSED = 4010;
	final int ERR_CRL_NOT_FOUND = 4012;
	final int ERR_CRL_MALFORMED_URL = 4013;
	final int ERR_CRL_MALFORMED_CRL = 4014;
	final int ERR_CRL_SIGNATURE_NOT_VALID = 4015;
	final int ERR_CRL_NOT_EXIST = 4016;
	final int ERR_CRL_OUT_OF_DATE = 4017;
	final int ERR_VERIFY_SIGNATURE_NOT_MATCH_DOC = 4030;
	final int ERR_VERIFY_SIGNATURE_INVALID = 4031;
	final int ERR_VERIFY_HASH_NOT_MATCH_DOC = 4032;
	final int ERR_CERTIFICATE_MISMATCH = 4035;
	final int ERR_OBJECT_NOT_FOUND = 4037;
	final int ERR_VERIFY_TIMESTAMP_INVALID = 4039;
	final int ERR_SIG_HASH_COLLISION = 4040;
	final int ERR_SIG_OVER_HASH_FAILED = 4041;
	final int ERR_SIG_TOO_OLD = 4042;
	final int ERR_CERT_NOT_QUALIFIED = 4043;
	final int ERR_ALGORITHM_EXPIRED = 4044;
	final int ERR_VERIFY_SIGNATURE_WRONG_TYPE = 4045;
	final int ERR_SIG_CREATOR_PRODUCT_NOT_LICENCED = 4046;	

	/**
	 * Mobile authentication codes run from 4200 to 4214 and include ERR_MOBAUTH_SECPKIAPI_ERROR
	 * for failures passed up from the API.
	 */
	final int ERR_MOBAUTH_USER_NOT_FOUND = 4200;
	final int ERR_MOBAUTH_AUTHSESSION_NOT_FOUND = 4201;
	final int ERR_MOBAUTH_INVALID_PARAMETER = 4203;
	final int ERR_MOBAUTH_OPERATION_NOT_ALLOWED = 4204;
	final int ERR_MOBAUTH_SECPKIAPI_ERROR = 4206;
	final int ERR_MOBAUTH_USER_UNAVAILABLE = 4207;
	final int ERR_MOBAUTH_USER_LOCKED = 4208;
	final int ERR_MOBAUTH_USER_IRRECOVERABLY_LOCKED = 4209;	
	final int ERR_MOBAUTH_SERIVCE_NOT_AVAILABLE = 4210;
	final int ERR_MOBAUTH_USER_FROZEN = 4211;
	final int ERR_MOBAUTH_SESSION_ALREADY_FETCHED = 4212;
	final int ERR_MOBAUTH_PRODUCT_UNKNOWN = 4213;
	final int ERR_MOBAUTH_ID_SERVER_UNKNOWN = 4214;
	
	/**
	 * The remaining single codes and the geo-IP block (4600 to 4602) are the highest values
	 * defined here.
	 */
	final int ERR_REPLICATION_WRONG_REQUEST_ID = 4400;
	
	final int ERR_PORTAL_FOLDER_UNKNOWN_OR_NOT_ACCESSIBLE = 4500;
	
	final int ERR_GEOIPDATA_NOT_FOUND = 4600;
	final int ERR_GEOIPDATA_UNZIP_FAILED = 4601;
	final int ERR_COUNTRY_NOT_FOUND = 4602;
}
