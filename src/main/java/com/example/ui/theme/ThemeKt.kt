@file:JvmName("ThemeKt")

package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * LightColorScheme: Material3의 기본 색상 구조에 화물 앱의 색상 팔레트를 매핑합니다.
 */
private val LoadMarketLightColorScheme = lightColorScheme(
    // 🔹 Primary (메인 브랜드 컬러 / 강조 버튼 / 핵심 UI)
    primary = FreightBlue,               // 메인 파란색 (버튼, 강조 텍스트, 주요 아이콘)
    onPrimary = FreightWhitePrimary,     // primary 색 위에 올라가는 글자/아이콘 색
    primaryContainer = FreightBlueContainer, // 연한 파란색 (칩, 배지, 배경 등)
    onPrimaryContainer = FreightBlue,    // primaryContainer 위 텍스트

    // 🔹 Secondary (보조 컬러 / 덜 강조된 요소)
    secondary = FreightAmberDark,        // 주황 계열 (보조 버튼, 포인트 컬러)
    onSecondary = FreightWhitePrimary,         // secondary 위 글자 색
    secondaryContainer = FreightAmberContainer, // 연한 주황 (카드 배경, 강조 영역)
    onSecondaryContainer = FreightAmberDeep,    // 진한 주황 텍스트

    // 🔹 Tertiary (추가 포인트 컬러 / 특수 강조)
    tertiary = FreightEmerald,           // 초록 계열 (성공, 긍정 상태)
    onTertiary = FreightWhitePrimary,          // tertiary 위 글자 색
    tertiaryContainer = FreightGreenSoft, // 연한 초록
    onTertiaryContainer = FreightGreenText,   // 진한 초록 텍스트

    // 🔹 Background / Surface (기본 배경 및 카드)
    background = FreightWhitePrimary,     // 화면 전체 배경 (흰색)
    onBackground = LightTextPrimary,     // 배경 위 텍스트

    surface = FreightWhitePrimary,        // 카드, 시트, 다이얼로그 배경
    onSurface = LightTextPrimary,        // 카드 위 텍스트 (메인 텍스트)

    // 🔹 Surface 변형 계열 (레이어, 카드 배경 구분용)
    surfaceVariant = LightSurfaceVariant,        // 섹션 배경 (카드 안쪽 등)
    onSurfaceVariant = LightTextSecondary,       // 보조 텍스트 (설명, 라벨)

    // 🔹 Surface Container 계열 (Material3 레이어 시스템)
    // 레벨이 높을수록 기본 surface보다 더 “쌓여있는 느낌” → 그림자/강조 영역에 사용
    surfaceContainerLowest = FreightWhitePrimary,   // 가장 낮은 레벨 (배경과 동일)
    surfaceContainerLow = FreightOffWhite,         // 약간 분리된 영역
    surfaceContainer = FreightWhitePrimary,       // 기본 컨테이너 (카드 등)
    surfaceContainerHigh = FreightOffWhite,    // 더 강조된 영역
    surfaceContainerHighest = LightSurfaceVariant,     // 가장 위 레벨 (팝업, 강조 카드 등)

    // 🔹 Outline (테두리, 구분선)
    outline = LightBorder,        // 기본 테두리 (구분선, 카드 border)
    outlineVariant = LightBorder, // 약한 테두리 (더 부드러운 구분)

    // 🔹 Error (에러, 삭제, 경고 등)
    error = FreightRed,              // 에러 컬러 (빨강)
    onError = FreightWhitePrimary,             // 에러 위 텍스트
    errorContainer = FreightRedSoft,   // 연한 빨강 배경
    onErrorContainer = FreightRedText,     // 진한 빨강 텍스트
)

/**
 * 부드러운 카드형 UI를 위한 라운드 코너 모양입니다.
 */
val LoadMarketShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

/**
 * Wrap screens in this so Material3 components pick up the freight palette and rounded shapes. The
 * color scheme is chosen without reading darkTheme or dynamicColor, so any argument values give
 * the same light colors and no wallpaper-based colors.
 */
@Composable
fun LoadMarketTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // 시스템 다크 모드 설정에 관계없이 무조건 밝은 배경을 유지합니다.
    val colorScheme = LoadMarketLightColorScheme

    // MaterialTheme supplies these values through composition locals, so only composables called
    // inside content see them. Shapes map component sizes to corner radii; for example, medium
    // gives 14.dp corners.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        shapes = LoadMarketShapes,
        content = content
    )
}
