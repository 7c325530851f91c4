// Stand-in for an Android device's geocoder service (no device or its location provider can be had
// here): a Robolectric shadow of android.location.Geocoder, registered in robolectric.properties for
// the tests and ./start.sh. It holds a short list of Indian places (district seats and freight towns
// of each state and territory) and answers a fix with the nearest of them, and a name ("Salem, India")
// with the places whose city contains its first part and whose district, state or country contain
// the rest. Only the members MapplsService calls are here.
package devicegeocoder

import android.location.Address
import android.location.Geocoder
import android.location.Location
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class DeviceGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        // Unlike Android's Geocoder, this checks no latitude or longitude range and sets no
        // distance limit, so each call gets the maxResults nearest places of the list, even for a
        // fix far outside India. A negative maxResults makes take throw.
        val distance = FloatArray(1)
        listener.onGeocode(PLACES.sortedBy { Location.distanceBetween(latitude, longitude, it.lat, it.lng, distance); distance[0] }
            .take(maxResults).map { it.toAddress() })
    }

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int, listener: Geocoder.GeocodeListener) {
        // Matches keep list order and are not ranked. The city test is a case-blind substring
        // test, so "Vel" gives Vellore, then Tirunelveli, and "Nag, Maharashtra" narrows the five
        // cities containing "nag" to Nagpur. A name of only commas or blanks gives an empty list.
        val parts = locationName.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        listener.onGeocode(PLACES.filter { place ->
            parts.isNotEmpty() && place.city.contains(parts[0], ignoreCase = true) &&
                parts.drop(1).all { part -> listOf(place.district, place.state, "India").any { it.contains(part, ignoreCase = true) } }
        }.take(maxResults).map { it.toAddress() })
    }

    private class Place(val city: String, val district: String, val state: String, val lat: Double, val lng: Double) {
        fun toAddress() = Address(Locale("en", "IN")).also {
            it.featureName = city
            it.locality = city
            it.subAdminArea = district
            it.adminArea = state
            it.countryName = "India"
            it.countryCode = "IN"
            it.latitude = lat
            it.longitude = lng
            it.setAddressLine(0, "$city, $district, $state, India")
        }
    }

    companion object {
        /**
         * Always true here, whereas Android's Geocoder.isPresent() reports whether the device has
         * a geocoding service.
         */
        @JvmStatic
        @Implementation
        fun isPresent() = true

        private val PLACES = listOf(
            Place("Bengaluru", "Bengaluru Urban", "Karnataka", 12.9716, 77.5946),
            Place("Mysuru", "Mysuru", "Karnataka", 12.2958, 76.6394),
            Place("Hubballi", "Dharwad", "Karnataka", 15.3647, 75.1240),
            Place("Mangaluru", "Dakshina Kannada", "Karnataka", 12.9141, 74.8560),
            Place("Belagavi", "Belagavi", "Karnataka", 15.8497, 74.4977),
            Place("Ballari", "Ballari", "Karnataka", 15.1394, 76.9214),
            Place("Shivamogga", "Shivamogga", "Karnataka", 13.9299, 75.5681),
            Place("Kalaburagi", "Kalaburagi", "Karnataka", 17.3297, 76.8343),
            Place("Chennai", "Chennai", "Tamil Nadu", 13.0827, 80.2707),
            Place("Hosur", "Krishnagiri", "Tamil Nadu", 12.7409, 77.8253),
            Place("Vellore", "Vellore", "Tamil Nadu", 12.9165, 79.1325),
            Place("Salem", "Salem", "Tamil Nadu", 11.6643, 78.1460),
            Place("Coimbatore", "Coimbatore", "Tamil Nadu", 11.0168, 76.9558),
            Place("Tiruchirappalli", "Tiruchirappalli", "Tamil Nadu", 10.7905, 78.7047),
            Place("Madurai", "Madurai", "Tamil Nadu", 9.9252, 78.1198),
            Place("Tirunelveli", "Tirunelveli", "Tamil Nadu", 8.7139, 77.7567),
            Place("Puducherry", "Puducherry", "Puducherry", 11.9416, 79.8083),
            Place("Hyderabad", "Hyderabad", "Telangana", 17.3850, 78.4867),
            Place("Warangal", "Warangal", "Telangana", 17.9689, 79.5941),
            Place("Nizamabad", "Nizamabad", "Telangana", 18.6725, 78.0941),
            Place("Mahabubnagar", "Mahabubnagar", "Telangana", 16.7488, 78.0035),
            Place("Khammam", "Khammam", "Telangana", 17.2473, 80.1514),
            Place("Vijayawada", "NTR", "Andhra Pradesh", 16.5062, 80.6480),
            Place("Visakhapatnam", "Visakhapatnam", "Andhra Pradesh", 17.6868, 83.2185),
            Place("Rajahmundry", "East Godavari", "Andhra Pradesh", 17.0005, 81.8040),
            Place("Kurnool", "Kurnool", "Andhra Pradesh", 15.8281, 78.0373),
            Place("Anantapur", "Anantapur", "Andhra Pradesh", 14.6819, 77.6006),
            Place("Nellore", "SPSR Nellore", "Andhra Pradesh", 14.4426, 79.9865),
            Place("Tirupati", "Tirupati", "Andhra Pradesh", 13.6288, 79.4192),
            Place("Kochi", "Ernakulam", "Kerala", 9.9312, 76.2673),
            Place("Thiruvananthapuram", "Thiruvananthapuram", "Kerala", 8.5241, 76.9366),
            Place("Kozhikode", "Kozhikode", "Kerala", 11.2588, 75.7804),
            Place("Kannur", "Kannur", "Kerala", 11.8745, 75.3704),
            Place("Mumbai", "Mumbai Suburban", "Maharashtra", 19.0760, 72.8777),
            Place("Pune", "Pune", "Maharashtra", 18.5204, 73.8567),
            Place("Nashik", "Nashik", "Maharashtra", 19.9975, 73.7898),
            Place("Kolhapur", "Kolhapur", "Maharashtra", 16.7050, 74.2433),
            Place("Solapur", "Solapur", "Maharashtra", 17.6599, 75.9064),
            Place("Aurangabad", "Chhatrapati Sambhajinagar", "Maharashtra", 19.8762, 75.3433),
            Place("Nanded", "Nanded", "Maharashtra", 19.1383, 77.3210),
            Place("Amravati", "Amravati", "Maharashtra", 20.9374, 77.7796),
            Place("Nagpur", "Nagpur", "Maharashtra", 21.1458, 79.0882),
            Place("Panaji", "North Goa", "Goa", 15.4909, 73.8278),
            Place("Margao", "South Goa", "Goa", 15.2993, 74.1240),
            Place("Ahmedabad", "Ahmedabad", "Gujarat", 23.0225, 72.5714),
            Place("Surat", "Surat", "Gujarat", 21.1702, 72.8311),
            Place("Vadodara", "Vadodara", "Gujarat", 22.3072, 73.1812),
            Place("Rajkot", "Rajkot", "Gujarat", 22.3039, 70.8022),
            Place("Bhavnagar", "Bhavnagar", "Gujarat", 21.7645, 72.1519),
            Place("Bhuj", "Kachchh", "Gujarat", 23.2420, 69.6669),
            Place("Palanpur", "Banaskantha", "Gujarat", 24.1724, 72.4346),
            Place("Jaipur", "Jaipur", "Rajasthan", 26.9124, 75.7873),
            Place("Ajmer", "Ajmer", "Rajasthan", 26.4499, 74.6399),
            Place("Jodhpur", "Jodhpur", "Rajasthan", 26.2389, 73.0243),
            Place("Udaipur", "Udaipur", "Rajasthan", 24.5854, 73.7125),
            Place("Kota", "Kota", "Rajasthan", 25.2138, 75.8648),
            Place("Bikaner", "Bikaner", "Rajasthan", 28.0229, 73.3119),
            Place("Jaisalmer", "Jaisalmer", "Rajasthan", 26.9157, 70.9083),
            Place("Barmer", "Barmer", "Rajasthan", 25.7521, 71.3967),
            Place("Sri Ganganagar", "Sri Ganganagar", "Rajasthan", 29.9038, 73.8772),
            Place("New Delhi", "New Delhi", "Delhi", 28.6139, 77.2090),
            Place("Gurugram", "Gurugram", "Haryana", 28.4595, 77.0266),
            Place("Panipat", "Panipat", "Haryana", 29.3909, 76.9635),
            Place("Hisar", "Hisar", "Haryana", 29.1492, 75.7217),
            Place("Chandigarh", "Chandigarh", "Chandigarh", 30.7333, 76.7794),
            Place("Ludhiana", "Ludhiana", "Punjab", 30.9010, 75.8573),
            Place("Amritsar", "Amritsar", "Punjab", 31.6340, 74.8723),
            Place("Bathinda", "Bathinda", "Punjab", 30.2110, 74.9455),
            Place("Shimla", "Shimla", "Himachal Pradesh", 31.1048, 77.1734),
            Place("Dharamshala", "Kangra", "Himachal Pradesh", 32.2190, 76.3234),
            Place("Manali", "Kullu", "Himachal Pradesh", 32.2432, 77.1892),
            Place("Jammu", "Jammu", "Jammu and Kashmir", 32.7266, 74.8570),
            Place("Srinagar", "Srinagar", "Jammu and Kashmir", 34.0837, 74.7973),
            Place("Dehradun", "Dehradun", "Uttarakhand", 30.3165, 78.0322),
            Place("Haldwani", "Nainital", "Uttarakhand", 29.2183, 79.5130),
            Place("Noida", "Gautam Buddha Nagar", "Uttar Pradesh", 28.5355, 77.3910),
            Place("Bareilly", "Bareilly", "Uttar Pradesh", 28.3670, 79.4304),
            Place("Agra", "Agra", "Uttar Pradesh", 27.1767, 78.0081),
            Place("Jhansi", "Jhansi", "Uttar Pradesh", 25.4484, 78.5685),
            Place("Lucknow", "Lucknow", "Uttar Pradesh", 26.8467, 80.9462),
            Place("Kanpur", "Kanpur Nagar", "Uttar Pradesh", 26.4499, 80.3319),
            Place("Prayagraj", "Prayagraj", "Uttar Pradesh", 25.4358, 81.8463),
            Place("Varanasi", "Varanasi", "Uttar Pradesh", 25.3176, 82.9739),
            Place("Gorakhpur", "Gorakhpur", "Uttar Pradesh", 26.7606, 83.3732),
            Place("Bhopal", "Bhopal", "Madhya Pradesh", 23.2599, 77.4126),
            Place("Indore", "Indore", "Madhya Pradesh", 22.7196, 75.8577),
            Place("Gwalior", "Gwalior", "Madhya Pradesh", 26.2183, 78.1828),
            Place("Sagar", "Sagar", "Madhya Pradesh", 23.8388, 78.7378),
            Place("Jabalpur", "Jabalpur", "Madhya Pradesh", 23.1815, 79.9864),
            Place("Rewa", "Rewa", "Madhya Pradesh", 24.5362, 81.3037),
            Place("Raipur", "Raipur", "Chhattisgarh", 21.2514, 81.6296),
            Place("Bilaspur", "Bilaspur", "Chhattisgarh", 22.0797, 82.1409),
            Place("Ambikapur", "Surguja", "Chhattisgarh", 23.1185, 83.1955),
            Place("Jagdalpur", "Bastar", "Chhattisgarh", 19.0748, 82.0080),
            Place("Bhubaneswar", "Khordha", "Odisha", 20.2961, 85.8245),
            Place("Cuttack", "Cuttack", "Odisha", 20.4625, 85.8830),
            Place("Berhampur", "Ganjam", "Odisha", 19.3150, 84.7941),
            Place("Koraput", "Koraput", "Odisha", 18.8135, 82.7123),
            Place("Sambalpur", "Sambalpur", "Odisha", 21.4669, 83.9812),
            Place("Rourkela", "Sundargarh", "Odisha", 22.2604, 84.8536),
            Place("Ranchi", "Ranchi", "Jharkhand", 23.3441, 85.3096),
            Place("Jamshedpur", "East Singhbhum", "Jharkhand", 22.8046, 86.2029),
            Place("Dhanbad", "Dhanbad", "Jharkhand", 23.7957, 86.4304),
            Place("Daltonganj", "Palamu", "Jharkhand", 24.0335, 84.0662),
            Place("Patna", "Patna", "Bihar", 25.5941, 85.1376),
            Place("Gaya", "Gaya", "Bihar", 24.7914, 85.0002),
            Place("Muzaffarpur", "Muzaffarpur", "Bihar", 26.1209, 85.3647),
            Place("Bhagalpur", "Bhagalpur", "Bihar", 25.2425, 86.9842),
            Place("Purnia", "Purnia", "Bihar", 25.7771, 87.4753),
            Place("Kolkata", "Kolkata", "West Bengal", 22.5726, 88.3639),
            Place("Haldia", "Purba Medinipur", "West Bengal", 22.0667, 88.0698),
            Place("Durgapur", "Paschim Bardhaman", "West Bengal", 23.5204, 87.3119),
            Place("Malda", "Malda", "West Bengal", 25.0108, 88.1411),
            Place("Siliguri", "Darjeeling", "West Bengal", 26.7271, 88.3953),
            Place("Guwahati", "Kamrup Metropolitan", "Assam", 26.1445, 91.7362),
            Place("Tezpur", "Sonitpur", "Assam", 26.6338, 92.8000),
            Place("Silchar", "Cachar", "Assam", 24.8333, 92.7789),
            Place("Dibrugarh", "Dibrugarh", "Assam", 27.4728, 94.9120)
        )
    }
}
