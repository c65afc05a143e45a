// Part of the stand-in for the app's back end: the data it starts with. A fleet of taxis around
// Bogotá with their drivers, control cards and photos, the company's logo and signature, a
// gazetteer of Bogotá places for the Google web APIs, and the published app version.
package com.renneren.backend;

import static com.renneren.backend.ReplacementServer.clean;
import static com.renneren.backend.ReplacementServer.obj;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renneren.entity.DriverCard;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Fills a given ReplacementServer with fixed starting data: for each of the six FLEET rows, into
 * stores a taxi, its driver and the driver's card under the row's ids. It also stores a
 * solid-colour PNG photo whose URL is built from the server's base, and password "1234" for that
 * driver. It then adds the fourteen PLACES as Geo.Place entries, stores logo and signature images,
 * and sets the app version. The PNG helpers render a 64-pixel square or a ZXing QR matrix through
 * ImageIO.
 */
final class Seed {

	private static final String[][] FLEET = {
		// taxi id, plate, brand, model, lat, lng, vehicle type, service type, premium, plus, rating,
		// driver id, name, document, phone, rating, blood type, EPS, ARL, photo colour
		{"101", "WOR512", "Hyundai i10", "2016", "4.6533", "-74.0602", "CAR", "BASIC", "false", "false", "4.5",
			"201", "Carlos Andrés Rojas", "79456123", "3104567890", "4.8", "O_P", "SANITAS", "SURA", "d9a441"},
		{"102", "SXT418", "Chevrolet Spark", "2012", "4.6097", "-74.0817", "CAR", "BASIC", "false", "false", "4.1",
			"202", "Luz Marina Díaz", "52789456", "3157894561", "4.6", "A_P", "COMPENSAR", "POSITIVA", "6b8fd6"},
		{"103", "VEK771", "Kia Picanto", "2019", "4.6761", "-74.0483", "CAR", "BASIC", "true", "false", "4.9",
			"203", "Jorge Iván Pérez", "80123789", "3001237894", "4.9", "B_P", "SURA", "SURA", "5fb36b"},
		{"104", "TGP305", "Renault Duster", "2018", "4.6950", "-74.0310", "VAN", "BASIC", "false", "true", "4.4",
			"204", "Martha Cecilia Gómez", "41987654", "3209876543", "4.3", "O_N", "FAMISANAR", "COLPATRIA", "c2607a"},
		{"105", "UFN629", "Toyota Corolla", "2020", "4.6985", "-74.1235", "CAR", "BASIC", "true", "false", "4.8",
			"205", "Andrés Felipe Castro", "1020456789", "3012345678", "4.7", "AB_P", "NUEVA_EPS", "EQUIDAD_SEGUROS", "7a6bd6"},
		{"106", "WMZ140", "Nissan NV200", "2010", "4.6285", "-74.0650", "VAN", "BASIC", "false", "false", "3.9",
			"206", "Ricardo Moreno", "19345678", "3118765432", "4.0", "A_N", "SALUD_TOTAL", "MAPFRE", "8c8c8c"},
	};

	private static final String[][] PLACES = {
		// name, address, lat, lng
		{"Aeropuerto Internacional El Dorado", "Av. El Dorado #103-9, Bogotá", "4.7016", "-74.1469"},
		{"Plaza de Bolívar", "Cra. 7 #11-10, Bogotá", "4.5981", "-74.0760"},
		{"Museo del Oro", "Cra. 6 #15-88, Bogotá", "4.6018", "-74.0721"},
		{"Cerro de Monserrate", "Cra. 2 Este #21-48, Bogotá", "4.6058", "-74.0556"},
		{"Universidad Nacional de Colombia", "Cra. 45 #26-85, Bogotá", "4.6381", "-74.0840"},
		{"Estadio El Campín", "Cra. 30 #57-60, Bogotá", "4.6460", "-74.0777"},
		{"Centro Comercial Gran Estación", "Av. Calle 26 #62-47, Bogotá", "4.6473", "-74.1017"},
		{"Terminal de Transporte Salitre", "Diagonal 23 #69-60, Bogotá", "4.6545", "-74.1155"},
		{"Parque Simón Bolívar", "Calle 63 #59A-06, Bogotá", "4.6584", "-74.0937"},
		{"Centro Comercial Andino", "Cra. 11 #82-71, Bogotá", "4.6669", "-74.0530"},
		{"Parque de la 93", "Calle 93A #13-48, Bogotá", "4.6765", "-74.0482"},
		{"Parque de Usaquén", "Cra. 6A #119-24, Bogotá", "4.6950", "-74.0307"},
		{"Centro Comercial Unicentro", "Av. Cra. 15 #124-30, Bogotá", "4.7023", "-74.0419"},
		{"Portal de Usme", "Av. Caracas con Calle 91 Sur, Bogotá", "4.5313", "-74.1179"},
	};

	static void into(ReplacementServer s) throws IOException {
		long cardDue = LocalDate.of(2027, 6, 30).atStartOfDay(ZoneId.of("America/Bogota")).toInstant().toEpochMilli();
		for (String[] f : FLEET) {
			int taxiId = Integer.parseInt(f[0]), driverId = Integer.parseInt(f[11]);
			String photo = "driver-" + driverId + ".png";
			s.photos.put(photo, png(Integer.parseInt(f[19], 16)));
			s.taxis.put(taxiId, clean(obj("id", taxiId, "driverId", driverId, "plate", f[1], "brand", f[2], "model", f[3], "latitude", f[4], "longitude", f[5],
					"vehicleType", f[6], "serviceType", f[7], "premium", f[8], "plus", f[9], "rating", f[10], "status", "FREE", "enabled", true, "companyId", 1), Taxi.class));
			s.drivers.put(driverId, clean(obj("id", driverId, "name", f[12], "document", f[13], "documentType", "CC", "phone", f[14], "rating", f[15],
					"bloodType", f[16], "eps", f[17], "arl", f[18], "photoUrl", s.base + "photos/" + photo, "status", "TAXI_ASSIGNMENT", "enabled", true, "companyId", 1,
					"Taxis", Arrays.asList(taxiId)), Driver.class));
			s.cards.put(driverId, clean(obj("id", driverId, "taxiPlate", f[1], "driverName", f[12], "driverRating", f[15], "cardNumber", "TC-" + f[13],
					"bloodType", f[16], "eps", f[17], "arl", f[18], "orderNo", "" + (taxiId - 100), "dueDate", cardDue, "companyName", "Empresa Ejemplo S.A.S.",
					"companyNIT", "900000000-0", "driverPhotoUrl", s.base + "photos/" + photo), DriverCard.class));
			s.driverPasswords.put(driverId, "1234");
		}
		for (int i = 0; i < PLACES.length; i++)
			s.places.add(new Geo.Place("place-" + (i + 1), PLACES[i][0], PLACES[i][1], Double.parseDouble(PLACES[i][2]), Double.parseDouble(PLACES[i][3])));
		s.photos.put("company-logo.png", png(0xf2c300));
		s.photos.put("company-signature.png", png(0x1d2f6f));
		s.setAppVersion(1, "1.0", 1);
	}

	/** A small square PNG of one colour. */
	static byte[] png(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
		return png(img);
	}

	/** A PNG of the text's QR code. */
	static byte[] qr(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
		return png(img);
	}

	private static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
